/*
 * Drives Audio608553 under Robolectric against a Loopback server that serves one mp3 and two pls
 * files. The tests check that a first open expands the tracks and a later open loads them from the
 * saved file, that STREAM and DOWNLOAD modes play, that pls tracks play or report an error, the
 * track-info dialog and its failure toast, and the preferences menu item. setUp makes bindService
 * to AudioCacheService return the binder of a service the test holds, so cache asserts look at the
 * instance the screen uses. Helpers open the screen and wait for rows, tap rows, and run started
 * services until an AudioService appears, whose player is checked through ShadowMediaPlayer.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Service> services = new ArrayList<>();
    private Loopback http;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Loopback.record(app);
        http = new Loopback().serve("/one.mp3", "audio/mpeg", "mp3 bytes".getBytes(), false)
                .serve("/live.pls", "audio/x-scpls", ("[playlist]\nFile1=" + "http://127.0.0.1/stream\nLength1=-1\n").getBytes(), false)
                .serve("/empty.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n".getBytes(), false);
        // the host binds the screen to a running cache service
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to this component gets the binder of the cache created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The current playlist is kept statically, so it is cleared here, or the screen would
        // reuse an earlier test's playlist.
        Audio608553_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /** A saved podcast playlist whose tracks are on the loopback server. */
    private void savePlaylist() throws Exception {
        // The file name doubles as the playlist's name.
        Playlist.Builder builder = new Playlist.Builder("test", Audio608553.PLAYLIST_FILE);
        Playlist saved = builder.addTracks(new String[] {http.url("/one.mp3"), http.url("/live.pls"), http.url("/empty.pls")},
                new String[] {"One", "Live", "Empty"}, new String[] {"first", "live", "nothing"},
                new String[] {"mp3", "pls", "pls"}).build();
        // Written to the app's files under the screen's playlist file name, so open() finds it
        // instead of building the playlist from resources.
        new Playlist.Storage(saved).save(app, Audio608553.PLAYLIST_FILE);
    }

    private Audio608553 open() throws Exception {
        final Audio608553 audio = Robolectric.buildActivity(Audio608553.class).setup().get();
        run();
        final ListView tracks = audio.findViewById(R.id.tracks);
        // Tracks appear asynchronously; the helper returns only once the list has at least one
        // row.
        Loopback.waitUntil(() -> tracks.getAdapter().getCount() > 0);
        return audio;
    }

    private void run() throws Exception {
        // Keeps every service started so far; waitForPlayer looks only at the most recent one.
        services.addAll(Loopback.runStartedServices(app));
    }

    private void tap(Audio608553 audio, int track) {
        ListView tracks = audio.findViewById(R.id.tracks);
        // Clicks the row with the same value as both position and id; no view is passed.
        tracks.performItemClick(null, track, track);
    }

    private AudioService waitForPlayer() throws Exception {
        Loopback.waitUntil(() -> {
            try {
                run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Polls until the most recently started service is an AudioService, running started
            // services on each pass so a tap's start gets handled.
            return !services.isEmpty() && services.get(services.size() - 1) instanceof AudioService;
        });
        return (AudioService) services.get(services.size() - 1);
    }

    private static void playable(String source) {
        // Registers the source as 1000 ms long with no preparation delay, so the shadow player can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void firstOpenExpandsTheResourceTracksAndTheNextLoadsThem() throws Exception {
        // No playlist file exists yet, so the screen must build its two tracks from the app's
        // resources, with title "Podcast".
        ActivityController<Audio608553> first = Robolectric.buildActivity(Audio608553.class).setup();
        run();
        final ListView tracks = first.get().findViewById(R.id.tracks);
        // Services are run on each pass, because filling the list can start further work.
        Loopback.waitUntil(() -> {
            try {
                run();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return tracks.getAdapter().getCount() == 2;
        });
        assertEquals("Episode 1", tracks.getAdapter().getItem(0));
        assertEquals("Podcast", first.get().getTitle().toString());
        first.destroy();
        // The playlist file must appear after the first screen is destroyed; it is then cleared
        // from memory, so the next open has to read it from the file.
        Loopback.waitUntil(() -> app.getFileStreamPath(Audio608553.PLAYLIST_FILE).exists());

        Audio608553_PlaylistManager.setCurrentPlaylist(null);
        Audio608553 next = open();
        assertEquals("Live stream", ((ListView) next.findViewById(R.id.tracks)).getAdapter().getItem(1));
        assertEquals("Mivorio Podcast", Audio608553_PlaylistManager.getCurrentPlaylist().title);
        // The artwork image loads after the tracks, so it gets its own wait.
        Loopback.waitUntil(() -> ((AspectRatioImageView) next.findViewById(R.id.artwork)).getDrawable() != null);
    }

    @Test
    public void streamModePlaysTheTappedSource() throws Exception {
        savePlaylist();
        Audio608553 audio = open();
        playable(http.url("/one.mp3"));
        tap(audio, 0);
        ShadowMediaPlayer player = shadowOf(waitForPlayer().player);
        assertEquals(DataSource.toDataSource(http.url("/one.mp3")), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("One", ((TextView) audio.findViewById(R.id.playing_title)).getText().toString());
    }

    @Test
    public void downloadModePlaysTheCachedFile() throws Exception {
        // Stored as the PlayMode name and committed synchronously, so the screen reads DOWNLOAD
        // when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        savePlaylist();
        Audio608553 audio = open();
        // The path the cache map builds for the URL is registered as playable, so the player must
        // be given the local file, and both the bound cache and the file on disk must hold it.
        String path = AudioCacheMap.EMPTY.createFilePath(http.url("/one.mp3"));
        playable(path);
        tap(audio, 0);
        ShadowMediaPlayer player = shadowOf(waitForPlayer().player);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertTrue(cache.isCached(http.url("/one.mp3")));
        assertTrue(new java.io.File(path).exists());
    }

    @Test
    public void playlistTrackPlaysItsFirstEntryOrShowsTheError() throws Exception {
        savePlaylist();
        Audio608553 audio = open();
        playable("http://127.0.0.1/stream");
        // Row 1 is the live.pls track: the player must get that playlist's first entry, not the
        // pls address.
        tap(audio, 1);
        assertEquals(DataSource.toDataSource("http://127.0.0.1/stream"), shadowOf(waitForPlayer().player).getDataSource());

        // Row 2 is empty.pls, which has no entries, so only the toast is expected.
        tap(audio, 2);
        Loopback.waitUntil(() -> "The playlist has nothing to play.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private String trackInfo(Audio608553 audio, int track) throws Exception {
        ListView tracks = audio.findViewById(R.id.tracks);
        // A long-click opens the track info; the helper waits for showingTrackInfo and then reads
        // the latest dialog's message.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, track, track);
        Loopback.waitUntil(() -> audio.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheMetadata() throws Exception {
        savePlaylist();
        Audio608553 audio = open();
        // TrackInfo.read calls setDataSource(source, headers) for any source containing "://", so
        // the metadata has to be registered on a DataSource built with an empty header map to
        // match.
        DataSource source = DataSource.toDataSource(http.url("/one.mp3"), new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals("Title: One\nArtist: The Artist\nAlbum: The Album\nYear: 2020\nGenre: \n\nfirst", trackInfo(audio, 0));

        // The flag is reset so that the next trackInfo call waits for the new dialog and not the
        // one already shown.
        audio.showingTrackInfo = false;
        // No metadata is registered for the live.pls source, so TrackInfo.extract turns each
        // missing value into an empty string.
        assertEquals("Title: Live\nArtist: \nAlbum: \nYear: \nGenre: \n\nlive", trackInfo(audio, 1));
    }

    @Test
    public void unreadableTrackInfoShowsTheFailure() throws Exception {
        savePlaylist();
        Audio608553 audio = open();
        // setDataSource on this source throws; TrackInfo.read releases the retriever and lets the
        // exception out, and the screen must show the toast without setting showingTrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(http.url("/one.mp3"), new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        ListView tracks = audio.findViewById(R.id.tracks);
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        Loopback.waitUntil(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(audio.showingTrackInfo);
    }

    @Test
    public void preferencesItemOpensThePreferences() throws Exception {
        savePlaylist();
        Audio608553 audio = open();
        assertNotNull(shadowOf(audio).getOptionsMenu().findItem(R.id.preferences));
        // Selecting the item must be consumed and must start PodcastPreferences.
        assertTrue(audio.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
    }
}
