/*
 * Lists the cache operations a bound client can call, each naming its item by the URL the download
 * came from.
 */
package com.dalvaza.com;

import android.app.PendingIntent;

/**
 * The cache calls that {@link AudioCacheService} offers a bound client.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this after setStatus or setProgressAndStatus has stored the new status,
     * outside the map's lock, so the listener may call back into the map.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean download(String url);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean contains(String fromUri);

    void setSticky(String fromUri, boolean sticky);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    void updateProgressStatus(String fromUri, int progress, CacheItem.Status status);

    String getFilePath(String fromUri);

    String getRelativeName(String fromUri);
}
