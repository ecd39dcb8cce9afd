/*
 * Holds one URL's mutable download state; AudioCacheMap sets its fields under the map's lock and
 * writes every one of them in save.
 */
package com.dalvaza.com;

/**
 * One URL tracked by an {@link AudioCacheMap}: the file it was downloaded to and its download
 * state.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** The downloaded file's path; empty while the URL has no file. */
    public String filePath = "";
    public Status status = Status.READY;
    /** A sticky item is never dropped to make room in the map. */
    public boolean sticky;
    public int progress;
    public boolean available;

    /** A new item with no file, for a URL that the map does not hold. */
    public static CacheItem empty() {
        // A new instance each call, so changing it affects no other caller and no map.
        return new CacheItem();
    }
}
