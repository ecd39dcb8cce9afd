/*
 * Tests the audio cache. It covers the AudioCacheService commands that start the saver, loader and
 * updater services, those services run by hand, the bound API, and AudioCacheMap's own rules for
 * eviction, merge and cancellation. Each test gets a new AudioCacheService, records the broadcasts
 * it expects, sends an action, runs the service the command started, and then checks the map or
 * the file on disk. BROADCAST prefixes the cache service's broadcasts; the saver and updater tests
 * listen on their own action names.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CacheTest extends AppTest {

    private static final String BROADCAST = "com.dalvaza.com.AudioCache.broadcast.";
    /**
     * Never fetched here; the cache tests use these addresses only as map keys.
     */
    private static final String URL = "http://127.0.0.1/a.mp3";
    private static final String OTHER_URL = "http://127.0.0.1/b.mp3";

    /**
     * JUnit builds a new instance for each test, so every test gets its own service.
     */
    private final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

    /**
     * Every command carries ONLY_IF_CHANGED true and start id 1.
     */
    private void command(String action, String fileName) {
        service.onStartCommand(new Intent("com.dalvaza.com.AudioCache.action." + action)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
    }

    /** Writes a cache file that holds url, downloaded to path. */
    private void writeCacheFile(String fileName, String url, String path) throws IOException {
        // A fresh map with one DOWNLOADED item, saved with a new CancelFlag that is not cancelled,
        // so the whole file gets written.
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName(url, path);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.save(app, fileName, new CancelFlag());
    }

    @Test
    public void saveCacheWritesTheFile() {
        List<Intent> received = record(BROADCAST + "SAVED");
        // A status change first, so the save flagged ONLY_IF_CHANGED has something to write and
        // starts the saver.
        service.setStatus(URL, CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "saved.cache");
        // The command only starts AudioCacheSaver; running it here does the write.
        run(AudioCacheSaver.class, lastStarted(AudioCacheSaver.class));
        assertEquals("saved.cache", awaitBroadcast(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.cache").exists());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() throws InterruptedException {
        service.setStatus(URL, CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "changed.cache");
        // The receiver is registered only after the command and before the saver runs.
        List<Intent> received = record(BROADCAST + "SAVED");
        run(AudioCacheSaver.class, lastStarted(AudioCacheSaver.class));
        // Waits, without idling the main looper, until the saver's write has created the file, so
        // the next change falls after the write began but before SAVED is handled.
        do {
            Thread.sleep(2);
        } while (!app.getFileStreamPath("changed.cache").exists());
        service.setStatus(OTHER_URL, CacheItem.Status.QUEUED);
        awaitBroadcast(received, BROADCAST + "SAVED");
        // A second saver is expected, which shows that the change made during the first save still
        // counts as unsaved.
        command("SAVE_CACHE", "changed.cache");
        assertEquals(2, started(AudioCacheSaver.class).size());
    }

    /** A saver that notes, at each write, whether it is still in the foreground. */
    public static class WatchedSaver extends AudioCacheSaver {
        /**
         * One entry for each openFileOutput call, true while the service is still in the
         * foreground.
         */
        final List<Boolean> foreground = new ArrayList<>();

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            foreground.add(!shadowOf(this).isForegroundStopped());
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void saverStaysInTheForegroundForAQueuedSaveAndTakesItsCancelQuietly() throws ReflectiveOperationException {
        // Registers a map under queued.cache for the saver to write.
        AudioCacheService.registerCache("queued.cache", new AudioCacheMap());
        WatchedSaver saver = Robolectric.buildService(WatchedSaver.class).create().get();
        // Reflection reaches IntentService's worker looper; pausing it keeps both start intents
        // queued, so looper.idle handles them back to back.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        ShadowLooper looper = shadowOf((Looper) worker.get(saver));
        looper.pause();
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "queued.cache");
        saver.onStartCommand(save, 0, 1);
        saver.onStartCommand(save, 0, 2);
        looper.idle();
        // Both writes happened in the foreground, so the saver did not leave the foreground after
        // the first intent while a second was still queued.
        assertEquals(List.of(true, true), saver.foreground);
        // Once the last queued intent is handled, the foreground is stopped.
        assertTrue(shadowOf(saver).isForegroundStopped());
        List<Intent> received = record("com.dalvaza.com.AudioCacheSaver.broadcast.ERROR");
        // A CANCEL that arrives when nothing is queued or running.
        saver.onStartCommand(new Intent("com.dalvaza.com.AudioCacheSaver.action.CANCEL"), 0, 3);
        looper.idle();
        // The main looper is idled so that any ERROR broadcast would be delivered before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void loadCacheTakesTheFilesItems() throws IOException {
        writeCacheFile("loaded.cache", URL, "/music/a.mp3");
        List<Intent> received = record(BROADCAST + "LOADED");
        command("LOAD_CACHE", "loaded.cache");
        // The loader reads loaded.cache into the service's map.
        run(AudioCacheLoader.class, lastStarted(AudioCacheLoader.class));
        awaitBroadcast(received, BROADCAST + "LOADED");
        assertEquals("/music/a.mp3", service.getFilePath(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(URL).status);
    }

    @Test
    public void loadCacheOfASecondFileTakesItsOwnItems() throws IOException {
        writeCacheFile("first.cache", URL, "/music/first/a.mp3");
        writeCacheFile("second.cache", URL, "/music/second/a.mp3");
        List<Intent> received = record(BROADCAST + "LOADED", BROADCAST + "SAVED");
        command("LOAD_CACHE", "first.cache");
        run(AudioCacheLoader.class, lastStarted(AudioCacheLoader.class));
        awaitBroadcast(received, BROADCAST + "LOADED");
        command("LOAD_CACHE", "second.cache");
        run(AudioCacheLoader.class, lastStarted(AudioCacheLoader.class));
        // Two LOADED broadcasts, one for each file.
        await(() -> received.size() == 2);
        // For the same URL, the second file's item replaced the first one's.
        assertEquals("/music/second/a.mp3", service.getFilePath(URL));
        // A save with no file name; SAVED below is expected to name second.cache, the file loaded
        // last.
        command("SAVE_CACHE", null);
        int loads = started(AudioCacheLoader.class).size();
        command("LOAD_CACHE", "second.cache");
        // A LOAD_CACHE sent while that save is pending starts no loader yet.
        assertEquals(loads, started(AudioCacheLoader.class).size());
        run(AudioCacheSaver.class, lastStarted(AudioCacheSaver.class));
        assertEquals("second.cache", awaitBroadcast(received, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // After SAVED, the held load starts one more loader.
        assertEquals(loads + 1, started(AudioCacheLoader.class).size());
        // The file on disk still holds the second path, so the save wrote what had been loaded.
        AudioCacheMap file = new AudioCacheMap();
        file.load(app, "second.cache", new CancelFlag());
        assertEquals("/music/second/a.mp3", file.getFilePath(URL));
    }

    @Test
    public void loadOfMissingOrUnreadableFileIsAnError() throws IOException {
        try (FileOutputStream out = app.openFileOutput("unreadable.cache", 0)) {
            // Content the loader can't take, unlike missing.cache, which does not exist at all.
            out.write("count=two\n".getBytes());
        }
        for (String fileName : new String[] {"missing.cache", "unreadable.cache"}) {
            // A fresh list for each file, so the second round can't pass on the first file's
            // ERROR.
            List<Intent> received = record(BROADCAST + "ERROR");
            command("LOAD_CACHE", fileName);
            run(AudioCacheLoader.class, lastStarted(AudioCacheLoader.class));
            awaitBroadcast(received, BROADCAST + "ERROR");
        }
    }

    @Test
    public void mergeAndDeleteLoadTakesTheOtherFileIn() throws IOException {
        writeCacheFile("other.cache", OTHER_URL, "/music/b.mp3");
        // The service already holds its own item before the merge.
        service.setStatus(URL, CacheItem.Status.QUEUED);
        List<Intent> received = record(BROADCAST + "LOADED");
        // The loader is run directly with MERGE_AND_DELETE, without any command to the cache
        // service.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        awaitBroadcast(received, BROADCAST + "LOADED");
        assertEquals("/music/b.mp3", service.getFilePath(OTHER_URL));
        // Merging keeps the service's own item next to the file's item.
        assertTrue(service.contains(URL));
        // The file may be deleted after LOADED arrives, so the check waits for it.
        await(() -> !app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void updaterRecordsADownloadInItsCacheFile() throws IOException {
        List<Intent> received = record(BROADCAST + "DOWNLOADED");
        run(AudioCacheUpdater.class, new Intent("com.dalvaza.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "updated.cache").putExtra(EXTRA + "KEY", URL).putExtra(EXTRA + "PATH", "/music/a.mp3"));
        // DOWNLOADED carries the downloaded path as TO_PATH.
        assertEquals("/music/a.mp3", awaitBroadcast(received, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Reads the file back with a separate map to show the updater wrote the item to disk.
        AudioCacheMap file = new AudioCacheMap();
        file.load(app, "updated.cache", new CancelFlag());
        assertEquals("/music/a.mp3", file.getFilePath(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, file.getItem(URL).status);
    }

    /** An updater that a CANCEL stops while it writes: Android destroys it then. */
    public static class StoppedUpdater extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Destroying the updater the moment it opens its file stands for Android destroying it
            // in the middle of the write.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterStoppedWhileSavingSaysCancelled() {
        List<Intent> received = record("com.dalvaza.com.AudioCacheUpdater.broadcast.CANCELLED");
        // onHandleIntent is called directly, on the test thread and without the worker.
        Robolectric.buildService(StoppedUpdater.class).create().get().onHandleIntent(new Intent("com.dalvaza.com.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "stopped.cache").putExtra(EXTRA + "KEY", URL).putExtra(EXTRA + "PATH", "/music/a.mp3"));
        awaitBroadcast(received, "com.dalvaza.com.AudioCacheUpdater.broadcast.CANCELLED");
    }

    @Test
    public void updaterWithoutPathIsAnError() {
        List<Intent> received = record("com.dalvaza.com.AudioCacheUpdater.broadcast.ERROR");
        run(AudioCacheUpdater.class, new Intent("com.dalvaza.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "updated.cache").putExtra(EXTRA + "KEY", URL));
        awaitBroadcast(received, "com.dalvaza.com.AudioCacheUpdater.broadcast.ERROR");
        // An updater with no path writes no cache file.
        assertFalse(app.getFileStreamPath("updated.cache").exists());
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        List<Intent> received = record(BROADCAST + "STATUS_CHANGE");
        // onBind returns a ServiceBinder whose getService is the service itself, used here through
        // AudioCacheApi.
        AudioCacheApi api = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // setSticky on an unknown URL creates the item, as contains shows below.
        api.setSticky(URL, true);
        api.updateProgressStatus(URL, 40, CacheItem.Status.DOWNLOADING);
        CacheItem item = api.getCacheItem(URL);
        assertTrue(api.contains(URL) && item.sticky);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        // An item with no file is not tracked and has "" as its file path.
        assertFalse(api.isTracked(URL));
        assertEquals("", api.getFilePath(URL));
        assertEquals("DOWNLOADING", awaitBroadcast(received, BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemThatIsNotSticky() throws IOException {
        // A real temporary file, so that its deletion on eviction can be checked.
        File file = File.createTempFile("dropped", ".mp3");
        List<String> told = new ArrayList<>();
        // A map of capacity 2 whose listener records each removal as "url path removed".
        AudioCacheMap map = new AudioCacheMap(2, (url, path, removed) -> told.add(url + " " + path + " " + removed));
        map.setSticky("sticky", true);
        map.setFileName("old", file.getPath());
        // A third item goes over the capacity; "sticky" is kept, so "old", the least recently used
        // item that is not sticky, is dropped.
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertTrue(map.contains("sticky") && map.contains("new"));
        // Eviction also deleted the item's file.
        assertFalse(map.contains("old") || file.exists());
        // The listener got the URL, the path and true.
        assertEquals(List.of("old " + file.getPath() + " true"), told);
    }

    @Test
    public void cancelledSaveAndLoadChangeNothing() throws IOException {
        // A flag cancelled before use, passed to both save and load.
        CacheTask cancelled = new CancelFlag();
        cancelled.cancel();
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(URL, CacheItem.Status.READY);
        map.save(app, "cancelled.cache", cancelled);
        // The cancelled save created no file.
        assertFalse(app.getFileStreamPath("cancelled.cache").exists());
        writeCacheFile("whole.cache", URL, "/music/a.mp3");
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "whole.cache", cancelled);
        // The cancelled load took no item, although whole.cache is a valid file.
        assertFalse(loaded.contains(URL));
    }

    @Test
    public void mergeReplacesTheItemOfTheSameUrl() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName(URL, "/music/old.mp3");
        map.setStatus(OTHER_URL, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap();
        other.setFileName(URL, "/music/new.mp3");
        map.merge(other);
        // The other map's item for the same URL wins, and items only this map holds stay.
        assertEquals("/music/new.mp3", map.getFilePath(URL));
        assertTrue(map.contains(OTHER_URL));
    }
}
