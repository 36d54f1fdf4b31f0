/*
 * Robolectric tests for downloads into the audio cache, served by a local HTTP server. Each
 * DOWNLOAD command makes the cache service start one FileDownloader, and the test runs these in
 * turn. The tests check the broadcasts, the files written, the cache entries, the progress
 * notification, the foreground state and the save that follows. Other cases cover a uri that is
 * already cached, HTTP and content-type failures, a download that finishes after the current cache
 * file has changed, and the downloader's own progress reports.
 */
package com.sellevel.lagufelix;

import static com.sellevel.lagufelix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private String base;

    /** Serves each path's own bytes (200 kB for big.mp3): 404 for missing.mp3, text/html for .html, audio otherwise. */
    @Before
    public void setUp() throws Exception {
        reset();
        // Port 0 lets the system pick a free port, and base uses the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, /one.mp3 is answered with the 8 bytes "/one.mp3", so a saved file's
            // content proves which uri it came from.
            byte[] body = path.equals("/big.mp3") ? new byte[200000] : path.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static List<String> actions(List<Intent> got) {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps the part of each action after its last dot, so an action ending in
            // broadcast.SAVED becomes SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private AudioCacheController startWithFile(String filename) {
        AudioCacheController controller = startCacheService();
        service.setCurrentFile(filename, false);
        // Clears the services started so far, such as the loader for the new file, so that
        // nextStarted finds only downloaders.
        shadowOf(app()).clearStartedServices();
        return controller;
    }

    @Test
    public void twoDownloadsEndCachedThenTheServiceLeavesTheForegroundAndSaves() throws Exception {
        AudioCacheController controller = startWithFile("a");
        List<Intent> got = record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED");
        String[] uris = {base + "/one.mp3", base + "/two.mp3"};
        for (String uri : uris) {
            command("DOWNLOAD", "FROM_URI", uri);
        }
        // Each DOWNLOAD queued its own FileDownloader start; the two are run one at a time below.
        Intent first = nextStarted(FileDownloader.class);
        Intent second = nextStarted(FileDownloader.class);
        run(FileDownloader.class, first);
        // While a download remains, the progress notification names the finished file by its last
        // path segment and the service stays in the foreground.
        Notification progress = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals("one.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        run(FileDownloader.class, second);
        // Once the last download is done, the service leaves the foreground and starts a saver for
        // file a.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        assertEquals("[DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED, SAVED]", actions(got).toString());
        for (String uri : uris) {
            // The DOWNLOADED broadcasts sit at indexes 1 and 3; the one whose FROM_URI matches
            // this uri must carry the entry's path as TO_PATH.
            assertEquals(controller.getItemPath(uri), got.get(got.get(1).getStringExtra(EXTRA + "FROM_URI").equals(uri) ? 1 : 3).getStringExtra(EXTRA + "TO_PATH"));
            // The file holds the path that was served, for example /one.mp3.
            assertEquals(uri.substring(base.length()), new String(Files.readAllBytes(new File(controller.getItemPath(uri)).toPath()), "UTF-8"));
            assertTrue(controller.isItemCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, controller.getItem(uri).status);
        }
    }

    @Test
    public void aCachedUriIsNotDownloadedAgain() throws Exception {
        AudioCacheController controller = startWithFile("a");
        List<Intent> got = record(CACHE + "broadcast.ALREADY_IN_CACHE");
        String uri = base + "/kept.mp3";
        // A file name, persistence and an existing file make the uri cached before it is
        // requested.
        service.currentCache.setFileName(uri, "kept.mp3");
        controller.setItemPersistent(uri, true);
        new File(controller.getCacheDirectory()).mkdirs();
        assertTrue(new File(controller.getItemPath(uri)).createNewFile());
        command("DOWNLOAD", "FROM_URI", uri);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(controller.getItemPath(uri), got.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The service answers with ALREADY_IN_CACHE itself, so no downloader starts and no
        // foreground notification appears.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInErrorWithNoFile() throws Exception {
        AudioCacheController controller = startWithFile("a");
        List<Intent> got = record(CACHE + "broadcast.ERROR");
        String[] uris = {base + "/missing.mp3", base + "/page.html"};
        for (String uri : uris) {
            command("DOWNLOAD", "FROM_URI", uri);
        }
        for (String uri : uris) {
            run(FileDownloader.class, nextStarted(FileDownloader.class));
        }
        for (String uri : uris) {
            // Both a 404 and a text/html answer leave the entry in ERROR with no file at its path.
            assertEquals(CacheItem.Status.ERROR, controller.getItem(uri).status);
            assertFalse(new File(controller.getItemPath(uri)).exists());
        }
        assertEquals(2, got.size());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        startWithFile("a");
        List<Intent> got = record("com.sellevel.lagufelix.AudioCacheUpdater.broadcast.SAVED", CACHE + "broadcast.DOWNLOADED");
        String uri = base + "/late.mp3";
        command("DOWNLOAD", "FROM_URI", uri);
        Intent download = nextStarted(FileDownloader.class);
        // The current file switches to b before the download runs, and the clear drops b's loader.
        service.setCurrentFile("b", false);
        shadowOf(app()).clearStartedServices();
        run(FileDownloader.class, download);
        // An AudioCacheUpdater records the finished download in file a, and its SAVED arrives
        // before the service's DOWNLOADED.
        runNext(AudioCacheUpdater.class);
        assertEquals("[SAVED, DOWNLOADED]", actions(got).toString());
        AudioCacheMap saved = AudioCacheMap.load(app(), "a", 10);
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
        // The stored file name is the uri's last path segment.
        assertEquals("late.mp3", saved.getFileName(uri));
    }

    @Test
    public void theDownloaderReportsProgressNowAndThenAndKeepsAFileAlreadyThere() throws Exception {
        List<Intent> got = record("com.sellevel.lagufelix.FileDownloader.broadcast.PROGRESS", "com.sellevel.lagufelix.FileDownloader.broadcast.ERROR");
        File big = new File(app().getFilesDir(), "big.mp3");
        // The downloader runs directly with an explicit target path, outside the cache service.
        Intent intent = new Intent(app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/big.mp3").putExtra(EXTRA + "TO_PATH", big.getPath());
        run(FileDownloader.class, intent);
        assertEquals(200000, big.length());
        // after each further 64 kB (2 or 3 times, as the reads fall) and at the end; not per read
        int reports = got.size();
        assertTrue("reports: " + reports, reports == 3 || reports == 4);
        // The last report carries the full byte count.
        assertEquals(200000, got.get(reports - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // A second run finds the file already there, keeps it whole and reports ERROR.
        run(FileDownloader.class, intent);
        assertEquals(200000, big.length());
        assertEquals("ERROR", actions(got).get(reports));
    }
}
