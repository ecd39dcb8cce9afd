/*
 * Runs downloads end to end against a local HttpServer on a free port. It covers the cache
 * service's DOWNLOAD, DELETE and LOAD_CACHE commands, the FileDownloader services they start, and
 * requests sent straight to the downloader. The server chooses its answer from the request path,
 * and a latch holds the slow response halfway so a test can cancel during the body. The @After
 * method frees that latch and stops the server, so no handler thread is left waiting.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads served by a server of the test's own on 127.0.0.1. */
public class DownloadTest extends AppTest {

    /**
     * Prefix of the cache service's broadcasts; DOWNLOADER is the prefix of the downloader's own.
     */
    private static final String BROADCAST = "com.dalvaza.com.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.dalvaza.com.FileDownloader.broadcast.";

    /**
     * The body served for every path that is not missing, 15 bytes long; downloaded files are
     * compared against it.
     */
    private final byte[] audio = "ID3 audio bytes".getBytes();
    /**
     * Counted down once by the cancel test and once after each test.
     */
    private final CountDownLatch slowBodyGoesOn = new CountDownLatch(1);
    private final HttpServer server = serve();
    private final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

    /** /missing… answers 404, /….html a page, /slow… half its body until slowBodyGoesOn, the rest the audio. */
    private HttpServer serve() {
        try {
            // Port 0 makes the system pick a free port; url() reads the real one.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The content type follows the extension, text/html for .html and audio/mpeg
                // otherwise; the test of an unacceptable type relies on this.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // A length of 0 makes HttpServer send the body chunked, so the client can't know
                // the slow body's size in advance.
                exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio, 0, path.startsWith("/slow") ? 4 : audio.length);
                    if (path.startsWith("/slow")) {
                        // Flushing sends the first 4 bytes now, so the downloader can report
                        // PROGRESS before the rest arrives.
                        out.flush();
                        // Waits for at most 10 seconds, so a test that never frees the latch can't
                        // hang the server.
                        slowBodyGoesOn.await(10, TimeUnit.SECONDS);
                        out.write(audio, 4, audio.length - 4);
                    }
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
            });
            http.start();
            return http;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        // Frees a slow handler that is still waiting before the server stops.
        slowBodyGoesOn.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        service.onStartCommand(new Intent("com.dalvaza.com.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** Downloads url through the cache service and the downloader it starts. */
    private void download(String url) {
        // Registered before the command, so a quick DOWNLOADED can't be missed.
        List<Intent> received = record(BROADCAST + "DOWNLOADED");
        command("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class, lastStarted(FileDownloader.class));
        awaitBroadcast(received, BROADCAST + "DOWNLOADED");
    }

    @Test
    public void downloadsTwoTracksIntoTheCache() throws IOException {
        // The loader is never run; the command only makes downloads.cache the current file, which
        // the saver check below expects.
        command("LOAD_CACHE", "FILENAME", "downloads.cache");
        List<Intent> received = record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED");
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progressFilter = new IntentFilter(DOWNLOADER + "PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes a snapshot of the download notification each time the downloader broadcasts
        // PROGRESS.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        String first = url("/a.mp3");
        String second = url("/b.ogg");
        // The first download asks for autoplay through a PendingIntent that broadcasts
        // test.AUTOPLAY when it fires.
        service.onStartCommand(new Intent("com.dalvaza.com.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        command("DOWNLOAD", "FROM_URI", second);
        // The second request stays QUEUED because no downloader has run yet.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(second).status);
        // Runs each started downloader request in the order it was started.
        for (Intent request : started(FileDownloader.class)) {
            run(FileDownloader.class, request);
        }
        // Only DOWNLOADED broadcasts count; DOWNLOADING ones are recorded in the same list.
        await(() -> received.stream().filter(intent -> intent.getAction().endsWith("DOWNLOADED")).count() == 2);
        for (String url : new String[] {first, second}) {
            CacheItem item = service.getCacheItem(url);
            assertTrue(item.status == CacheItem.Status.DOWNLOADED && item.sticky);
            assertTrue(item.filePath.startsWith(service.getCacheDirectory()));
            assertArrayEquals(audio, Files.readAllBytes(new File(item.filePath).toPath()));
        }
        // The cached name keeps the .ogg extension of the URL.
        assertTrue(service.getRelativeName(second).endsWith(".ogg"));
        assertNotNull(find(received, BROADCAST + "DOWNLOADING"));
        // The first PROGRESS already reports all 15 bytes of the short body.
        assertEquals(audio.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay broadcast is a global one, so it is looked up among the shadow's broadcast
        // intents, not the local list.
        assertNotNull(find(shadowOf(app).getBroadcastIntents(), "test.AUTOPLAY"));
        // After the downloads, the cache is saved to the file that LOAD_CACHE named.
        assertEquals("downloads.cache", lastStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
        // The download notification is removed once both downloads are done.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadOfACachedTrackFetchesNothing() {
        download(url("/a.mp3"));
        List<Intent> received = record(BROADCAST + "ALREADY_IN_CACHE");
        command("DOWNLOAD", "FROM_URI", url("/a.mp3"));
        awaitBroadcast(received, BROADCAST + "ALREADY_IN_CACHE");
        // The second request for a cached track started no second downloader.
        assertEquals(1, started(FileDownloader.class).size());
        // With nothing to fetch, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void serverErrorEndsInError() {
        List<Intent> received = record(BROADCAST + "ERROR");
        command("DOWNLOAD", "FROM_URI", url("/missing.mp3"));
        run(FileDownloader.class, lastStarted(FileDownloader.class));
        Intent error = awaitBroadcast(received, BROADCAST + "ERROR");
        // The error message names the 404, FILE holds the URL, and the item's status becomes
        // ERROR.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(url("/missing.mp3"), error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/missing.mp3")).status);
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() {
        command("LOAD_CACHE", "FILENAME", "first.cache");
        command("DOWNLOAD", "FROM_URI", url("/a.mp3"));
        // Taken while first.cache is current, before the downloader runs.
        Intent request = lastStarted(FileDownloader.class);
        // Switches the current cache file before the download finishes.
        command("LOAD_CACHE", "FILENAME", "second.cache");
        run(FileDownloader.class, request);
        await(() -> !started(AudioCacheUpdater.class).isEmpty());
        Intent update = lastStarted(AudioCacheUpdater.class);
        // The result goes to the updater for the cache file that was current when the download was
        // asked for, at the request's own TO_PATH.
        assertEquals("first.cache", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertEquals(url("/a.mp3"), update.getStringExtra(EXTRA + "KEY"));
        assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), update.getStringExtra(EXTRA + "PATH"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(url("/a.mp3"));
        String path = service.getFilePath(url("/a.mp3"));
        List<Intent> received = record(BROADCAST + "DELETED");
        command("DELETE", "FROM_URI", url("/a.mp3"));
        // DELETED carries the removed file's path as TO_PATH.
        assertEquals(path, awaitBroadcast(received, BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        CacheItem item = service.getCacheItem(url("/a.mp3"));
        // Deleting removes the file and the sticky mark and sets the status back to READY.
        assertFalse(new File(path).exists() || item.sticky);
        assertEquals(CacheItem.Status.READY, item.status);
        // Deleting a URL the cache never held returns false.
        assertFalse(service.deleteCache(url("/never.mp3")));
    }

    /** A download request made straight to the downloader, to a new file. */
    private Intent request(String path) throws IOException {
        File target = File.createTempFile("download", ".mp3");
        // Creating and then deleting a temporary file gives a fresh path with no file at it, so a
        // test can check that nothing was written there.
        target.delete();
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url(path)).putExtra(EXTRA + "TO_PATH", target.getPath());
    }

    @Test
    public void downloaderRefusesAnUnacceptableType() throws IOException {
        // A mutable ArrayList, as putStringArrayListExtra needs.
        ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        Intent request = request("/page.html").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
        List<Intent> received = record(DOWNLOADER + "ERROR");
        run(FileDownloader.class, request);
        assertTrue(awaitBroadcast(received, DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // A refused download leaves no file at the target.
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws IOException {
        Intent request = request("/slow.mp3");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        List<Intent> received = record(DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
        FileDownloader downloader = run(FileDownloader.class, request);
        // PROGRESS means the downloader has read the first 4 bytes and is waiting for the rest of
        // the slow body.
        awaitBroadcast(received, DOWNLOADER + "PROGRESS");
        // The CANCEL goes to the same downloader instance, with start id 2.
        downloader.onStartCommand(new Intent("com.dalvaza.com.FileDownloader.action.CANCEL"), 0, 2);
        // Freeing the server lets the blocked read go on after the cancel.
        slowBodyGoesOn.countDown();
        awaitBroadcast(received, DOWNLOADER + "CANCELLED");
        // Neither the target nor its .part file is left behind.
        assertFalse(new File(toPath).exists() || new File(toPath + ".part").exists());
    }
}
