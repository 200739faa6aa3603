/*
 * Exercises the Audio608553_PlaylistManager service by calling onHandleIntent on the test thread,
 * then reading the last recorded local broadcast and the STATUS string the manager stores in its
 * shared preferences. setUp records five broadcast actions, creates the service and sets a current
 * playlist "p1" titled "The podcast". Expanding from string-array resources fills that playlist
 * with tracks. The last test starts AudioService with a play intent and checks its shadow
 * MediaPlayer.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions append "broadcast." to this prefix and requests append "action.".
     */
    private static final String ACTION = "com.mivorio.dev403604.app1024675.Audio608553.PlaylistManager.";
    /**
     * Extras use a different prefix from the actions, one without the Audio608553 segment.
     */
    private static final String EXTRA = "com.mivorio.dev403604.app1024675.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private Audio608553_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        received = Loopback.record(app, ACTION + "broadcast.ERROR", ACTION + "broadcast.PLAYLIST_SAVED",
                ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_EXPANDED",
                ACTION + "broadcast.PLAYLIST_NOT_LOADED");
        // Only created: tests call onHandleIntent directly, so the work runs on this thread.
        manager = Robolectric.buildService(Audio608553_PlaylistManager.class).create().get();
        // The title set here is expected to survive expansion, as checked later.
        Playlist.Builder base = new Playlist.Builder("p1", "podcast");
        base.title = "The podcast";
        Audio608553_PlaylistManager.setCurrentPlaylist(base.build());
    }

    private String handle(Intent intent) {
        // Cleared so the last element is the final broadcast of this intent.
        received.clear();
        manager.onHandleIntent(intent);
        // Idling the main looper lets the recorder receive the broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Strips the action prefix plus "broadcast.", e.g. leaving "PLAYLIST_SAVED".
        return received.get(received.size() - 1).getAction().substring(ACTION.length() + "broadcast.".length());
    }

    private String status() {
        // The preferences file is named after the manager; STATUS is null if never written.
        return app.getSharedPreferences("com.mivorio.dev403604.app1024675.Audio608553.PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * Names four parallel string-array resources and a file name; SAVE_AFTER_EXPANDING makes a
     * save follow the expansion.
     */
    private Intent expand() {
        return new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio608553_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio608553_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio608553_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio608553_track_types)
                .putExtra(EXTRA + "FILENAME", "podcast.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsFresh() {
        assertEquals("PLAYLIST_SAVED", handle(expand()));
        // The 10 is the length of "broadcast."; EXPANDED comes first and SAVED comes last.
        assertEquals("PLAYLIST_EXPANDED", received.get(0).getAction().substring(ACTION.length() + 10));
        Playlist expanded = Audio608553_PlaylistManager.getCurrentPlaylist();
        // The same object must be handed to AudioService, not a copy.
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals(2, expanded.tracks.size());
        assertEquals("Episode 1", expanded.tracks.get(0).title);
        assertEquals("pls", expanded.tracks.get(1).type);
        assertEquals("The podcast", expanded.title);
        assertEquals("SAVED", status());

        // Cleared so the loaded playlist can only come from the saved file.
        Audio608553_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(Audio608553_PlaylistManager.createLoadIntent(app, "podcast.playlist")));
        assertEquals("FRESH", status());
        Playlist loaded = Audio608553_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        // The second track's source is read back from the file written by the expansion.
        assertEquals("https://example.com/mivorio/live.pls", loaded.tracks.get(1).source);
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void loadReportsMissingStaleAndCancelled() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED", handle(Audio608553_PlaylistManager.createLoadIntent(app, "none.playlist")));
        assertEquals("NOT_FOUND", status());

        handle(expand());
        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE below, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent old = Audio608553_PlaylistManager.createLoadIntent(app, "podcast.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("PLAYLIST_NOT_LOADED", handle(old));
        assertEquals("STALE", status());

        // The cancel goes through onStartCommand; the load and the expansion that follow both end
        // in ERROR with matching statuses.
        manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 1);
        assertEquals("ERROR", handle(Audio608553_PlaylistManager.createLoadIntent(app, "podcast.playlist")));
        assertEquals("CANCELLED_LOADING", status());

        assertEquals("ERROR", handle(expand()));
        // The cancelled expansion sends only the ERROR broadcast, with no PLAYLIST_EXPANDED.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void saveWithoutANameIsAnError() {
        Intent error = new Intent(ACTION + "action.SAVE");
        assertEquals("ERROR", handle(error));
        // The failure kind travels in the STATUS extra of the error broadcast.
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void busyChecksFollowTheStoredStatus() {
        handle(expand());
        assertFalse(Audio608553_PlaylistManager.isLoading(app));
        // Writing EXPANDING directly makes all three busy checks true, so loading and saving also
        // count an expansion as busy.
        app.getSharedPreferences("com.mivorio.dev403604.app1024675.Audio608553.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio608553_PlaylistManager.isExpanding(app));
        assertTrue(Audio608553_PlaylistManager.isLoading(app));
        assertTrue(Audio608553_PlaylistManager.isSaving(app));
    }

    @Test
    public void audioServicePlaysTheRequestedTrack() {
        String source = "https://example.com/mivorio/episode1.mp3";
        // Registers a 1000 ms duration with no preparation delay, so the shadow player can prepare
        // this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(app, source)).create().startCommand(0, 1).get();
        // Idling lets the preparation finish, so the player can reach STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(DataSource.toDataSource(source), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
