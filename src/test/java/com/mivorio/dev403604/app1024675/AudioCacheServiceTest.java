/*
 * Runs AudioCacheService under Robolectric against a Loopback HTTP server that serves one mp3. The
 * tests cover download, delete, saving and loading the cache map, relayed FileDownloader replies,
 * eviction beyond capacity and download errors. Commands are intents named ACTION plus a verb,
 * carrying one string extra; outcomes are broadcasts named BROADCAST plus a result, which are
 * recorded and waited for after the started services have run. setUp mounts external storage and
 * passes null to putCache for both cache names, the same step savedCacheLoadsIntoAFreshService
 * uses so that a new service cannot see a stored map.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.mivorio.dev403604.app1024675.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev403604.app1024675.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev403604.app1024675.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Loopback http;
    private List<Intent> received;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String song;

    @Before
    public void setUp() throws Exception {
        // StorageChecker.isAvailable reads this state, so with it set that check returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        http = new Loopback().serve("/a.mp3", "audio/mpeg", "audio bytes".getBytes(), false);
        song = http.url("/a.mp3");
        // The returned list fills as any of these broadcasts arrive, and find and waitFor search
        // it.
        received = Loopback.record(app, BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
        AudioCacheService.putCache("podcast", null);
        AudioCacheService.putCache("other", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    private void send(ServiceController<AudioCacheService> target, String action, String extra, String value) {
        // startCommand takes flags 0 and start id 1.
        target.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private Intent waitFor(final String action) throws Exception {
        // Started services are run first so the command gets handled; then the recorded broadcasts
        // are polled.
        Loopback.runStartedServices(app);
        Loopback.waitUntil(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            // Returns the first match in arrival order, so a second broadcast with the same action
            // in one test would not be found.
            if (intent.getAction().equals(BROADCAST + action)) return intent;
        }
        return null;
    }

    private File download() throws Exception {
        send(controller, "DOWNLOAD", "FROM_URI", song);
        assertEquals(song, waitFor("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The file path is asked of the service itself, so the assertions follow wherever it keeps
        // the file.
        return new File(service.getFilePath(song));
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        File file = download();
        assertTrue(service.isCached(song));
        assertEquals("audio bytes", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        // The file must sit in the app-specific external files directory, under audio.
        assertTrue(file.getParent().endsWith("Android/data/com.mivorio.dev403604.app1024675/files/audio"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for an already cached URI answers ALREADY_IN_CACHE with the existing
        // file's path instead of downloading again.
        send(controller, "DOWNLOAD", "FROM_URI", song);
        assertEquals(file.getPath(), waitFor("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = download();
        send(controller, "DELETE", "FROM_URI", song);
        assertEquals(song, waitFor("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        download();
        send(controller, "SAVE_CACHE", "FILENAME", "podcast");
        waitFor("SAVED");
        // Clearing the entry after SAVED means the fresh service only knows the song if LOAD_CACHE
        // reads the saved file.
        AudioCacheService.putCache("podcast", null);

        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        assertFalse(fresh.get().isCached(song));
        send(fresh, "LOAD_CACHE", "FILENAME", "podcast");
        waitFor("LOADED");
        assertTrue(fresh.get().isCached(song));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        // This mimics FileDownloader's reply for a download that belongs to cache "other". The
        // asserts below require the service to write it into that cache's saved map and not its
        // own, and to rebroadcast it as its own DOWNLOADED with the reply's path.
        Intent reply = new Intent("com.mivorio.dev403604.app1024675.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other")
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "TO_PATH", "/somewhere/a.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        assertEquals("/somewhere/a.mp3", waitFor("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isPresent(song));
        AudioCacheMap other = AudioCacheMap.read(app, "other");
        assertTrue(other.isCached(song));
        assertEquals("/somewhere/a.mp3", other.getFilePath(song));
    }

    @Test
    public void beyondCapacityTheEldestFileIsDeleted() throws Exception {
        File file = download();
        // Queues as many items as the default cache size. Together with the downloaded song that
        // makes one entry over capacity: with a size of N there are N + 1 entries, and the song,
        // as the eldest, must be deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            // These URLs are never fetched; only their status is set.
            service.setItemStatus("http://127.0.0.1/" + i, CacheItem.CacheItemStatus.QUEUED);
        }
        assertEquals(song, waitFor("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isPresent(song));
    }

    @Test
    public void downloaderErrorIsTheServicesError() throws Exception {
        // The server serves only /a.mp3, so this path must fail, and the error's message must
        // contain "HTTP 404".
        send(controller, "DOWNLOAD", "FROM_URI", http.url("/missing.mp3"));
        Intent error = waitFor("ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
        assertEquals(http.url("/missing.mp3"), error.getStringExtra(EXTRA + "FILE"));
        // The failed item stays in the service with ERROR status rather than being removed.
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(http.url("/missing.mp3")).status);
    }
}
