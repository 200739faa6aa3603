/*
 * Drives the FileDownloader service under Robolectric against a loopback HTTP server, then checks
 * the local broadcasts it sends and the files it leaves in the app's downloads folder. setUp
 * serves three paths, starts recording five broadcast actions and creates the folder. Each test
 * builds a request with download(), starts the service, waits for a final broadcast and compares
 * the action suffixes from actions(). tearDown stops the server, which also releases any held
 * response.
 */
package com.mivorio.dev403604.app1024675;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every recorded action begins with this prefix, so actions() strips it and the assertions
     * compare bare suffixes such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.mivorio.dev403604.app1024675.FileDownloader.broadcast.";
    /**
     * Key prefix shared by the request extras and the extras read back from the broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev403604.app1024675.extra.";
    /**
     * Body served on all three paths, 32 bytes long; the progress check expects exactly this
     * count.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private Loopback http;
    private List<Intent> received;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The HTML path serves the same bytes under a refused type. /held.mp3 sends half the body
        // and then blocks until release is counted down or ten seconds pass, so a cancel can
        // arrive mid-transfer.
        http = new Loopback().serve("/song.mp3", "audio/mpeg", SONG, false)
                .serve("/page.html", "text/html; charset=utf-8", SONG, false)
                .serve("/held.mp3", "audio/mpeg", SONG, true);
        // record clears the shared LocalBroadcastManager first, so receivers and broadcasts from
        // earlier tests are not seen here.
        received = Loopback.record(app, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // Passed as TO_PATH, which is a folder, so the service must pick the file name itself.
        dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    private Intent download(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", http.url(path));
        intent.putExtra(EXTRA + "TO_PATH", dir.getPath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates the service and delivers one start with id 1; completion is observed only
        // through broadcasts, via waitForEnd.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    private void waitForEnd() throws InterruptedException {
        // Any of the three final broadcasts ends the wait. waitUntil idles the main looper between
        // checks and fails after ten seconds.
        Loopback.waitUntil(() -> actions().contains("DOWNLOADED") || actions().contains("ERROR")
                || actions().contains("CANCELLED"));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheSource() throws Exception {
        start(download("/song.mp3"));
        waitForEnd();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        File file = new File(dir, "song.mp3");
        // The DOWNLOADED broadcast must report the full path: the folder plus the URL's last
        // segment.
        assertEquals(file.getPath(), received.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals((long) SONG.length, received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Confirms ACCEPT_HEADER reached the server as the request's Accept header.
        assertEquals("audio/*", http.lastAccept);
    }

    @Test
    public void refusedTypeAndHttpErrorLeaveNoFile() throws Exception {
        // The type carries a charset parameter, yet the test expects it to match the refused
        // "text/html".
        start(download("/page.html"));
        waitForEnd();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(new File(dir, "page.html").exists());

        // Cleared so the second case's sequence is checked alone.
        received.clear();
        // No context matches this path, so the JDK server answers 404.
        start(download("/missing.mp3"));
        waitForEnd();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(new File(dir, "missing.mp3").exists());
    }

    @Test
    public void missingParametersAreAnError() throws Exception {
        Intent intent = download("/song.mp3");
        intent.removeExtra(EXTRA + "FROM_URI");
        start(intent);
        waitForEnd();
        // Reads the first broadcast, so the error is expected before anything else is sent.
        assertEquals("Invalid parameters.", received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        File file = new File(dir, "song.mp3");
        Files.write(file.toPath(), "old".getBytes());
        Intent intent = download("/song.mp3").putExtra(EXTRA + "OVERWRITE", false);
        start(intent);
        waitForEnd();
        // Only DOWNLOADED is expected, with no DOWNLOADING or PROGRESS, so an existing file means
        // no transfer.
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The download is stamped 200; each cancel's timestamp is compared against it.
        ServiceController<FileDownloader> controller = start(download("/held.mp3").putExtra(EXTRA + "TIMESTAMP", 200L));
        // Returns once the handler has flushed the first half, so the download is in progress
        // before the cancels arrive.
        http.requested.await();
        Intent cancel = new Intent("com.mivorio.dev403604.app1024675.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", http.url("/held.mp3"));
        // A cancel stamped 150, older than the download, must not cancel it.
        controller.withIntent(cancel.putExtra(EXTRA + "TIMESTAMP", 150L)).startCommand(0, 2);
        assertFalse(actions().contains("CANCELLED"));

        // A cancel stamped 300 is newer. Counting down release afterwards lets the blocked handler
        // finish.
        controller.withIntent(cancel.putExtra(EXTRA + "TIMESTAMP", 300L)).startCommand(0, 3);
        http.release.countDown();
        // the cancel intents queued behind it are no downloads, and the next download runs
        controller.withIntent(download("/song.mp3")).startCommand(0, 4);
        Loopback.waitUntil(() -> actions().contains("DOWNLOADED"));
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // The partly written held.mp3 must not remain.
        assertFalse(new File(dir, "held.mp3").exists());
    }
}
