/*
 * Drives the audio cache service under Robolectric against a local HTTP server. It runs the queued
 * worker services by hand, so each test controls when downloads happen. It covers a started and a
 * direct download with autoplay, a repeat request for a cached file, failing fetches, and a
 * download that finishes after the current cache file has changed.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.EXTRA;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.PREFIX;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.actions;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.context;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.record;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.runNextStartedService;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.runStartedServices;
import static com.cyralor.shahihbukhariarabdanterjemahanlengkap.TestSupport.startCacheService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Larger than the downloader's 8192-byte buffer, so its fetch spans several reads and progress
     * reports.
     */
    private static final byte[] FIRST = new byte[20000];
    private static final byte[] SECOND = "second track".getBytes();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(FIRST, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/first.mp3", 200, "audio/mpeg", FIRST);
        serve("/second.mp3", 200, "audio/mpeg", SECOND);
        serve("/missing.mp3", 404, "audio/mpeg", new byte[1]);
        // A 200 reply with an HTML content type, which the test expects to end as an error naming
        // text/html.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length sends a Content-Length, so the downloader knows the total
            // size.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsFetchIntoTheCacheAndAutoplay() throws Exception {
        AudioCacheService service = startCacheService();
        // events keeps the cache broadcasts for these four outcomes in the order they arrive, as
        // actions(events) later reads them.
        List<Intent> events = record("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
        Intent autoplay = new Intent("test.AUTOPLAY");
        String first = base + "/first.mp3";
        String second = base + "/second.mp3";

        // A start command with the DOWNLOAD action, AUTOPLAY set, and a PendingIntent that
        // broadcasts test.AUTOPLAY, with start id 2.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(context(), 0, autoplay, PendingIntent.FLAG_IMMUTABLE)), 0, 2);
        assertTrue(service.download(second, false, false, null));
        assertFalse(service.download("", false, false, null));

        // Runs just one queued worker, the first download's.
        assertTrue(runNextStartedService());
        // The second download still runs, so the progress notification stays
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification's progress equals the whole first body, 20000 bytes.
        assertEquals(FIRST.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Autoplay fires the PendingIntent once the first file is in.
        assertEquals("test.AUTOPLAY", shadowOf(context()).getBroadcastIntents().get(0).getAction());
        runStartedServices();

        // Neither ALREADY_IN_CACHE nor ERROR appears: each URL gave one DOWNLOADING and then one
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), actions(events));
        for (String url : new String[] {first, second}) {
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
            assertTrue(service.isCached(url));
        }
        // The bytes on disk match what the server sent.
        assertArrayEquals(FIRST, Files.readAllBytes(new File(service.getFilePath(first)).toPath()));
        assertArrayEquals(SECOND, Files.readAllBytes(new File(service.getFilePath(second)).toPath()));
        // The empty id started no download, so the last one out leaves the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        service.enqueueDownload(second);
        runStartedServices();
        // A second request for a cached URL adds ALREADY_IN_CACHE as the fifth event, at index 4,
        // with no new DOWNLOADING.
        assertEquals("ALREADY_IN_CACHE", actions(events).get(4));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedFetchEndsInError() throws Exception {
        AudioCacheService service = startCacheService();
        List<Intent> errors = record("ERROR");
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";

        service.enqueueDownload(missing);
        service.enqueueDownload(page);
        runStartedServices();

        // One ERROR per URL, in queue order.
        assertEquals(2, errors.size());
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url));
            // No file is left at either path after the failure.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals(missing, errors.get(0).getStringExtra(EXTRA + "FILE"));
        // The message comes from the status line, such as HTTP 404 Not Found.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCacheService();
        List<Intent> downloaded = record("DOWNLOADED");
        String url = base + "/second.mp3";

        // The download is queued while earlier.cache is current, and the current file changes
        // before its worker runs.
        service.setCurrentFile("earlier.cache", false);
        service.enqueueDownload(url);
        service.setCurrentFile("later.cache", false);
        runStartedServices();

        // The later cache never gets the URL, while the single DOWNLOADED broadcast still names
        // it.
        assertFalse(service.hasEntry(url));
        assertEquals(1, downloaded.size());
        assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // Reading earlier.cache into a fresh map shows the download recorded there as pinned and
        // DOWNLOADED.
        AudioCacheMap earlier = new AudioCacheMap(4, null);
        earlier.load(context().getFileStreamPath("earlier.cache"));
        assertTrue(earlier.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, earlier.getItem(url).state);
    }
}
