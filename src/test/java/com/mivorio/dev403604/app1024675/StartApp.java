/*
 * Builds the launcher activity from the package manager's launch intent and prints its title, the
 * last URL its web view loaded, and each entry label. It asserts nothing, so it fails only when
 * something throws.
 */
package com.mivorio.dev403604.app1024675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app under Robolectric as its host: launches the launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity declared for this package.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Html158009 activity = Robolectric.buildActivity(Html158009.class, launcher).setup().get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Page:  " + shadowOf(activity.webView).getLastLoadedUrl());
        for (String entry : activity.getActivityClasses()) {
            System.out.println("Entry: " + activity.getEntryLabel(entry));
        }
    }
}
