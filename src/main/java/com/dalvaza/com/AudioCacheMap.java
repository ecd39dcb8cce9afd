/*
 * Keeps items in a LinkedHashMap in access order, so every get, including plain reads through
 * getItem, moves an item toward the end that eviction reaches last. Every setter goes through
 * item(), which adds a missing URL through put(), so even setting a flag on an unknown URL can
 * evict another item and delete its file. All map access is synchronized on items, and status
 * listeners are told only after that lock is released.
 */
package com.dalvaza.com;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The downloaded audio files of one cache file: URL → {@link CacheItem}, least recently used
 * first. It holds at most {@code capacity} items; adding one more drops the least recently used
 * item that is not sticky, and deletes that item's file.
 *
 * A cache file is a properties file: "count", then for each item i, in order, the keys
 * "i.url", "i.path", "i.status", "i.sticky", "i.progress" and "i.available".
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUrl, String filePathUri, boolean removed);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    AudioCacheApi.StatusListener statusListener;
    /**
     * Told of each file removed by eviction, with File.delete's result; not told when the evicted
     * item had no file on disk.
     */
    FileDeleteListener fileDeleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    /** The item of url, created when the map has none. The caller holds the lock. */
    private CacheItem item(String url) {
        // get counts as a use and moves an existing item to the most recently used end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    /** Adds or replaces an item and keeps the map within its capacity. The caller holds the lock. */
    private void put(String url, CacheItem item) {
        items.put(url, item);
        // Replacing the item of a URL already held keeps the size, so only a new URL can trigger
        // eviction.
        if (items.size() <= capacity) {
            return;
        }
        // At most one entry is dropped per put: the least recently used one that is neither sticky
        // nor the item just added. If all others are sticky the map stays over capacity. Example:
        // capacity 2 holding sticky A then B; put C makes size 3, A is skipped, B is removed and
        // its file deleted.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (!eldest.getValue().sticky && eldest.getValue() != item) {
                iterator.remove();
                String path = eldest.getValue().filePath;
                File file = new File(path);
                // An evicted item with an empty path or no file on disk is dropped without telling
                // the listener.
                if (path.length() > 0 && file.exists()) {
                    boolean removed = file.delete();
                    if (fileDeleteListener != null) {
                        fileDeleteListener.onFileDeleted(eldest.getKey(), path, removed);
                    }
                }
                return;
            }
        }
    }

    private void tellStatus(String url, CacheItem.Status status) {
        // Read once so the null check and the call see the same listener.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (items) {
            item(url).status = status;
        }
        // Told after the lock is released, so a listener may call back into this map.
        tellStatus(url, status);
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        synchronized (items) {
            CacheItem item = item(url);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(url, status);
    }

    public void setSticky(String url, boolean sticky) {
        synchronized (items) {
            item(url).sticky = sticky;
        }
    }

    public void setProgress(String url, int progress) {
        synchronized (items) {
            item(url).progress = progress;
        }
    }

    /** Sets the path of url's file, the one that {@link #getFilePath} returns. */
    public void setFileName(String url, String filePath) {
        synchronized (items) {
            item(url).filePath = filePath;
        }
    }

    public void setAvailable(String url, boolean available) {
        synchronized (items) {
            item(url).available = available;
        }
    }

    /** True when the map holds an item for url, with or without a file. */
    public boolean contains(String url) {
        synchronized (items) {
            return items.containsKey(url);
        }
    }

    /** True when the map holds an item for url that has a file path. */
    public boolean isTracked(String url) {
        return getFilePath(url).length() > 0;
    }

    public CacheItem getItem(String url) {
        synchronized (items) {
            CacheItem item = items.get(url);
            // An unknown URL gets a fresh empty item instead of null and is not added; changes to
            // that item are not stored.
            return item != null ? item : CacheItem.empty();
        }
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    /** The path of url's file inside {@link #cacheDir()}; a file elsewhere keeps its whole path. */
    public String getRelativeName(String url) {
        String path = getFilePath(url);
        String dir = cacheDir() + File.separator;
        // Example: with cacheDir /tmp/audio, /tmp/audio/1a2b.mp3 gives 1a2b.mp3, while
        // /sdcard/x.mp3 comes back whole.
        return path.startsWith(dir) ? path.substring(dir.length()) : path;
    }

    /** The directory that downloads go to: "audio" in the temporary directory, the app's cache on Android. */
    public String cacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A path in {@link #cacheDir()} that no file has yet, with the extension of url's file. */
    public String generateFileName(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        String base = Integer.toHexString(url.hashCode());
        File file = new File(cacheDir(), base + extension);
        // Tries base_1, base_2 and so on until no file has the name; only the disk is checked.
        for (int i = 1; file.exists(); i++) {
            file = new File(cacheDir(), base + "_" + i + extension);
        }
        return file.getPath();
    }

    /** Copies every item of other into this map, replacing the item of the same URL. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other under its own lock, then adds under this map's lock, so the two locks are
        // never held together. The CacheItem objects themselves are shared between both maps, not
        // copied.
        synchronized (other.items) {
            copy = new LinkedHashMap<>(other.items);
        }
        putAll(copy);
    }

    private void putAll(Map<String, CacheItem> other) {
        synchronized (items) {
            // Each put may evict, so a large merge or load can drop items held before and delete
            // their files.
            for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes every item to the app's private file fileName; once task is cancelled nothing more is written. */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        Properties properties = new Properties();
        synchronized (items) {
            // Items are numbered from 0 in map order, least recently used first, and load re-adds
            // them in that order.
            int i = 0;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                properties.setProperty(i + ".url", entry.getKey());
                properties.setProperty(i + ".path", item.filePath);
                properties.setProperty(i + ".status", item.status.name());
                properties.setProperty(i + ".sticky", String.valueOf(item.sticky));
                properties.setProperty(i + ".progress", String.valueOf(item.progress));
                properties.setProperty(i + ".available", String.valueOf(item.available));
                i++;
            }
            properties.setProperty("count", String.valueOf(i));
        }
        // Checked again so a cancel arriving after the loop leaves any earlier file untouched.
        if (task.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            properties.store(out, null);
        }
    }

    /**
     * Adds the items of the app's private file fileName to this map; once task is cancelled the
     * map is left unchanged.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read or holds no cache
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        Properties properties = new Properties();
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (InputStream in = context.openFileInput(fileName)) {
            properties.load(in);
            // A missing count or any bad value throws a runtime exception, which the catch below
            // turns into IOException.
            int count = Integer.parseInt(properties.getProperty("count"));
            for (int i = 0; i < count; i++) {
                if (task.isCancelled()) {
                    return;
                }
                String url = properties.getProperty(i + ".url");
                if (url == null) {
                    throw new IOException("no URL for item " + i + " in " + fileName);
                }
                CacheItem item = new CacheItem();
                // A missing path becomes empty and a missing sticky or available flag becomes
                // false; a missing status or progress makes the file unreadable.
                item.filePath = properties.getProperty(i + ".path", "");
                item.status = CacheItem.Status.valueOf(properties.getProperty(i + ".status"));
                item.sticky = Boolean.parseBoolean(properties.getProperty(i + ".sticky"));
                item.progress = Integer.parseInt(properties.getProperty(i + ".progress"));
                item.available = Boolean.parseBoolean(properties.getProperty(i + ".available"));
                loaded.put(url, item);
            }
        } catch (RuntimeException e) {
            throw new IOException("unreadable cache file " + fileName, e);
        }
        // Items are collected in a private map and added only here, so a cancelled or failed load
        // changes nothing.
        if (!task.isCancelled()) {
            putAll(loaded);
        }
    }
}
