/*
 * Checks the Html158009 activity started through the launcher intent: its title, the asset page
 * its WebView loads, its menu, and how its WebView clients handle links, load errors, page
 * progress, the back key and geolocation prompts. setUp builds the activity with Robolectric and
 * keeps its webView field and the WebViewClient registered on it. Tests call the client callbacks
 * directly. route() passes a URL through shouldOverrideUrlLoading and returns the activity the app
 * then started, or null.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html158009Test {
    /**
     * Asset page the activity is expected to load first.
     */
    private static final String INDEX = "file:///android_asset/Html158009/index.html";

    private Html158009 activity;
    private WebView webView;
    private WebViewClient client;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Building from the real launcher intent also checks that the manifest's launcher entry
        // points at this activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Html158009> controller = Robolectric.buildActivity(Html158009.class, launcher);
        activity = controller.setup().get();
        webView = activity.webView;
        // Taken from the shadow so tests can invoke callbacks such as onPageStarted without
        // loading anything.
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent route(String url) {
        // Cleared first, so a null result means this URL started no activity.
        shadowOf(app).clearNextStartedActivities();
        // Every routed URL must be claimed by the client; the URL serves as the failure message.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherLoadsItsPageAndListsTheEntries() {
        assertEquals(Html158009.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertEquals("HTML Archive", activity.getTitle().toString());
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        // The ad layout is expected hidden on this screen.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The second menu item is the archive itself, and selecting it starts this activity again.
        assertEquals("HTML Archive", menu.getItem(1).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
        assertEquals(Html158009.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appLinkOpensItsEntryWithThePage() {
        // Custom scheme: the host names the entry and the path becomes the navigation-page extra.
        Intent started = route("mivorio://Html158009/page2.html");
        assertEquals(Html158009.class.getName(), started.getComponent().getClassName());
        assertEquals("/page2.html", started.getStringExtra(MivorioActivity.EXTRA_NAVIGATION_PAGE));

        // A second activity built from the routed intent must load that page from the entry's
        // asset folder.
        Html158009 opened = Robolectric.buildActivity(Html158009.class, started).setup().get();
        assertEquals("file:///android_asset/Html158009/page2.html", shadowOf(opened.webView).getLastLoadedUrl());

        // An unknown entry starts nothing and shows a toast naming the URL.
        assertNull(route("mivorio://NoSuchEntry"));
        assertEquals("Failed to open mivorio://NoSuchEntry", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schemesGoToTheirIntents() {
        Intent dial = route("tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The "+" in the number is percent-encoded in the dial intent's data.
        assertEquals("tel:%2B15550100", dial.getDataString());

        assertEquals("mailto:info@example.com", route("mailto:info@example.com").getDataString());
        assertEquals("geo:0,0?q=Berlin", route("geo:0,0?q=Berlin").getDataString());
        assertEquals("market://details?id=x", route("market://details?id=x").getDataString());
        Intent youtube = route("vnd.youtube:abc");
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("vnd.youtube:abc", youtube.getDataString());
        // sms is not a web address, so in internal mode it is opened as any other link
        Intent sms = route("sms:5550100");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());

        // Web and asset URLs are left to the WebView (false), while an empty URL is claimed.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Html158009/page2.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
    }

    @Test
    public void linkWithNoAppShowsTheFailure() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, which drives the failure toasts.
        shadowOf(app).checkActivities(true);
        assertNull(route("unknown:thing"));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
        // A tel link gets its own message rather than the generic one.
        assertNull(route("tel:123"));
        assertEquals("No dialer available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsRetryThatReloadsThePage() {
        // The error is for a sub-resource, not the page reported as started, so no dialog appears.
        client.onPageStarted(webView, "https://example.com/a", null);
        client.onReceivedError(webView, -2, "offline", "https://example.com/a.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself blanks the WebView and opens the retry dialog.
        client.onReceivedError(webView, -2, "offline", "https://example.com/a");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the click, then the failed page is expected to load
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndShowsProgress() {
        // The refresh item's action view shows progress: expanded while a page loads and collapsed
        // when it finishes.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        client.onPageStarted(webView, "https://example.com/b", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "https://example.com/b");
        assertFalse(refresh.isActionViewExpanded());

        // Refresh is expected to return to the last page reported through the client, not to the
        // blank page loaded after it.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebViewHistory() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory("https://example.com/1");
        shadow.pushEntryToHistory("https://example.com/2");
        // With two history entries, back is consumed and calls goBack once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        // after the renderer is gone there is no page to go back in
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(activity.webView);
    }

    @Test
    public void geolocationIsRefusedAsTheScreenDisablesIt() {
        // Both flags start true, so the assertions show the callback ran and answered false.
        final boolean[] answer = {true, true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                        answer[1] = retain;
                    }
                });
        assertFalse(answer[0]);
        assertFalse(answer[1]);
    }
}
