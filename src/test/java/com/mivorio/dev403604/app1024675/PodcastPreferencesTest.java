/*
 * Checks the podcast preferences screen under Robolectric. On a fresh install, the static
 * play-mode reader returns the stream mode. Setting the list preference in the hosted fragment
 * changes its summary and writes the new value to the default shared preferences, under the key
 * that the reader uses. A second test checks that the action bar's home item closes the screen.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingDownloadChangesThePlayMode() {
        // Read before the activity is built, so this is the value returned when nothing has been
        // stored yet.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));

        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // This one setValue call changes three things checked below: the shown summary, the value
        // getPlayMode returns, and the raw stored string.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_PLAY_MODE", null));
    }

    @Test
    public void homeButtonFinishesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // android.R.id.home is the id the action bar gives its up arrow, so this acts as a press
        // of it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
