package com.dalvaza.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService — keeps track of downloaded audio files.
 *
 * CACHE MANAGEMENT:
 *   audioCaches — a static Map<String, AudioCacheMap> that holds one AudioCacheMap per
 *   cache file name. Each map is read by AudioCacheLoader and written by AudioCacheSaver.
 *
 * DOWNLOAD PIPELINE:
 *   startDownload(fromUri, overwrite, autoplay, autoplayIntent) →
 *     1. Mark URL as QUEUED in the current cache map.
 *     2. Start the FileDownloader service to fetch the file from fromUri.
 *     3. FileDownloader broadcasts PROGRESS → updates the download notification.
 *     4. FileDownloader broadcasts DOWNLOADED → marks the item DOWNLOADED; a download that
 *        belongs to another cache file is handed to the AudioCacheUpdater service.
 *     5. AudioCacheUpdater broadcasts SAVED → broadcasts DOWNLOADED to listeners.
 *
 * AUDIO CACHE SAVER/LOADER:
 *   AudioCacheSaver — foreground service that writes a cache map to a file.
 *   AudioCacheLoader — service that reads a cache map from a file.
 *   isSaveNeeded() compares lastLoadTime vs lastSaveTime.
 *
 * CACHE LISTENER:
 *   Reports whether deleting a cached file succeeded.
 *
 * DOWNLOAD NOTIFICATION:
 *   A single ongoing notification is shown while downloads are active. The service
 *   leaves the foreground when activeDownloads drops to 0.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    LocalBroadcastManager localBroadcastManager;
    // BroadcastReceivers for FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        // Reports whether deleting a cached file succeeded
        @Override
        public final void onFileDeleted(String fromUrl, String filePathUri, boolean removed) {
            if (removed) {
                broadcastDeleted(fromUrl, filePathUri);
            } else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePathUri));
            }
        }
    };
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        // Called when any item's status changes — marks the cache as changed and broadcasts the status
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Although named lastLoadTime, this is the "map changed" marker that isSaveNeeded
            // compares against lastSaveTime.
            lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalvaza.com.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalvaza.com.extra.STATUS", status.name());
            intent.putExtra("com.dalvaza.com.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Null while nothing is downloading; created by markDownloading.
     */
    private Set<String> downloadingUrls;  // URLs currently being downloaded by this service
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Never negative; every decrement is clamped to 0.
     */
    private int activeDownloads;    // counter for the "downloading" notification lifecycle
    private long lastLoadTime;      // updated on every status change
    private long lastSaveTime;      // start time of the last successful AudioCacheSaver run

    private String loadingFileName;   // cache file name currently being loaded by AudioCacheLoader
    private String savingFileName;    // cache file name currently being saved by AudioCacheSaver
    private String pendingLoadName = "";
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Builds and returns the shared {@link NotificationCompat.Builder} for this service.
     * Created once and reused on every download progress update.
     *
     * @return the shared builder instance, initialised lazily
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps the frequent progress rebuilds from alerting the user again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    // The currently active cache file name — used to decide which map to load/save
    String currentFileName = "";
    /**
     * Field initializers run in textual order, so cacheListener is already set when this map is
     * built. itemStatusListener is attached later, in onCreate.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    // Static registry: cache file name → AudioCacheMap. Shared across service instances.
    private static Map<String, AudioCacheMap> audioCaches;

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Creates the notification channel, registers the broadcast receivers, and creates the
     * initial default {@link AudioCacheMap} if none exists.
     *
     * The notification channel is created only on API ≥ 26 (O).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder. Low importance means no
            // sound; the secret visibility hides the notification on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Ensure audioCache is never null — create a default empty map on first start
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        audioCache.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvaza.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvaza.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalvaza.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvaza.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvaza.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvaza.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalvaza.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalvaza.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so that no stale name blocks the first startSaver call.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvaza.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalvaza.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalvaza.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalvaza.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvaza.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalvaza.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalvaza.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Handles incoming service intents.
     * Supported actions:
     * <ul>
     *   <li>DOWNLOAD → {@link #startDownload} for the requested URI</li>
     *   <li>SAVE_CACHE → {@link #saveCache} to persist the current map</li>
     *   <li>LOAD_CACHE → {@link #startLoader} to restore a map</li>
     *   <li>DELETE → deletes the cached file for the given URI</li>
     *   <li>SET_ITEM → ignored</li>
     * </ul>
     *
     * @param intent  the dispatched intent
     * @param flags   ignored
     * @param startId ignored
     * @return START_NOT_STICKY — service will not be restarted if killed by the OS
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalvaza.com.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.dalvaza.com.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
            // When there is no FILENAME extra, the current file name is used. If both are empty,
            // startSaver returns without saving.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the map is saved unconditionally; with it, only when
            // isSaveNeeded.
            if (!intent.getBooleanExtra("com.dalvaza.com.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dalvaza.com.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // The file becomes current with its own map: its registered one, or else an empty one
            // until its LOADED arrives. Items of the file that was current stay in that file's map.
            // A load of a file whose save is running waits until the save ends.
            if (fileName != null && fileName.length() > 0) {
                switchToCache(fileName, false);
                if (fileName.equals(savingFileName)) {
                    pendingLoadName = fileName;
                    return START_NOT_STICKY;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.dalvaza.com.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.dalvaza.com.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.dalvaza.com.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dalvaza.com.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dalvaza.com.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dalvaza.com.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dalvaza.com.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.dalvaza.com.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Increments the active download counter and starts this service as a foreground service
     * using the provided notification. The foreground notification keeps the service alive
     * while it downloads files in the background.
     *
     * @param notification the notification to show
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache map if it changed since the last save.
     * Called from {@link #onDestroy()} and when the active download counter drops to 0.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, audioCache);
        }
    }

    /**
     * Saves the current cache map under the given file name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, audioCache);
    }

    /**
     * Starts the {@link AudioCacheSaver} foreground service to persist {@code cache}
     * to a file named by {@code fileName}. Registers the map in the static registry first.
     *
     * @param fileName the cache file name key
     * @param cache    the map to serialize
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cache == null) {
            return; // we don't know what to save
        }

        // Only one save per name is in flight at a time. The saver receiver clears savingFileName
        // on SAVED, CANCELLED or ERROR, which allows the next save of that name.
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name. The map itself is reached through the static
        // registry under that name, so it must be registered before the saver starts.
        registerCache(fileName, cache);
        intent.putExtra("com.dalvaza.com.extra.FILENAME", fileName);
        // The saver hands the extras back with SAVED, where this start time becomes lastSaveTime.
        intent.putExtra("com.dalvaza.com.extra.TIMESTAMP", System.currentTimeMillis());
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the {@link AudioCacheLoader} service to restore the cache map for
     * {@code fileName} from its file. No-op if already loading the same name.
     */
    final void startLoader(String fileName) {
        // A second request for a name that is still loading is ignored. The loader receiver clears
        // loadingFileName on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for the non-merge path.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvaza.com.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A queued load for this name is now satisfied, so the later retry after a save is
            // dropped.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

        /**
         * Stores {@code cache} in the static {@link #audioCaches} map under the key {@code fileName}.
         * A null {@code cache} removes the entry.
         */
        public static void registerCache(String fileName, AudioCacheMap cache) {
            if (fileName == null || fileName.length() <= 0) {
                return;
            }
            // Created on first use and shared by every instance of this service in the process. A
            // ConcurrentHashMap allows the saver and loader to read it while this service writes
            // it.
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(fileName, cache);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }

        /**
         * Returns the registered {@link AudioCacheMap} for {@code key}, or {@code null} if
         * none has been registered for that name yet.
         */
        public static AudioCacheMap getRegisteredCache(String key) {
            if (key == null || key.length() <= 0) {
                return null;
            }
            if (audioCaches == null) {
                return null;
            }
            return audioCaches.get(key);
        }

    /**
     * Switches the active cache file to {@code fileName} and swaps the internal {@link #audioCache}
     * reference to the registered map for that name. If no map is registered yet, a new
     * one is created and loaded.
     *
     * @param fileName      the cache file name to switch to
     * @param transferItems true to merge the old map's items into the new map
     */
    final void switchToCache(String fileName, boolean transferItems) {
        // When the name is not registered yet, an empty map is registered and becomes current at
        // once, and a load is started for it. When LOADED later arrives for this name, this method
        // runs again and merges the items gathered meanwhile.
        AudioCacheMap newCache = getRegisteredCache(fileName);
        if (newCache == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            audioCache.statusListener = itemStatusListener;
            registerCache(fileName, audioCache);
            startLoader(fileName);
        } else {
            // A map taken from the static registry may carry no listeners, since onDestroy clears
            // them, or listeners of an earlier instance. They are reattached before the map
            // becomes current.
            newCache.fileDeleteListener = cacheListener;
            newCache.statusListener = itemStatusListener;
            // Merging happens only into a different map. Merging a map into itself, or into
            // nothing, is skipped.
            if (transferItems && audioCache != null && newCache != audioCache) {
                newCache.merge(audioCache);
            }
            audioCache = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns {@code true} if items have been added or modified since the last save.
     * Compares {@link #lastLoadTime} (updated on each status change) vs {@link #lastSaveTime}.
     */
    private boolean isSaveNeeded() {
        // Both times start at 0, so a fresh instance reports no change until some status changes.
        // Any status change after the last SAVED makes this true.
        return lastLoadTime > lastSaveTime;
    }

    /** Records that {@code url} is currently being downloaded by this service instance. */
    private void markDownloading(String url) {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(url);
    }

    /** Returns {@code true} if {@code url} is in the active download set. */
    final boolean isDownloading(String url) {
        return downloadingUrls != null && url != null && downloadingUrls.contains(url);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Starts downloading {@code fromUri} to the cache directory
     * using the {@link FileDownloader} service.
     *
     * Steps:
     * 1. If the file already exists in the current map and {@code overwrite} is false, return early.
     * 2. Show a foreground notification, only for a download that starts.
     * 3. Mark the URI as QUEUED in the cache map.
     * 4. Start the FileDownloader service.
     *
     * @param fromUri         the remote URL to download
     * @param overwrite       true to force re-download even if already cached
     * @param autoplay        true to start playing after download completes
     * @param autoplayIntent  intent to fire on autoplay (may be null)
     * @return true if the download is running, was queued or the file is already cached
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning before showForegroundNotification keeps a repeated request for a running
        // download from incrementing activeDownloads a second time.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (audioCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // An existing file on disk counts as cached only when it is still present. A map entry
        // whose file is gone falls through and is downloaded again.
        if (!overwrite && audioCache.contains(fromUri)) {
            String toPath = audioCache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                audioCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // When there is no network, the item is left untouched and false is returned, with no
        // QUEUED status.
        if (NetworkUtils.isAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("")
                    .build();
            // One shared notification id is used for every download. A later startForeground call
            // replaces the notification, and the PROGRESS handler updates the same id.
            showForegroundNotification(notification);
            audioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            new File(audioCache.cacheDir()).mkdirs();
            // The generated name is stored before the intent is built, so getFilePath below
            // returns the new target path.
            String toPath = audioCache.generateFileName(fromUri);
            audioCache.setFileName(fromUri, toPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.dalvaza.com.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.dalvaza.com.extra.TO_PATH", audioCache.getFilePath(fromUri));
            downloaderIntent.putExtra("com.dalvaza.com.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.dalvaza.com.extra.AUTOPLAY", autoplay);
            // The name of the cache file that was current when the download was requested.
            // Receivers compare it with currentFileName when the result arrives. If the current
            // file has changed since, the result is also handed to AudioCacheUpdater so it lands
            // in the map of the requesting file.
            downloaderIntent.putExtra("com.dalvaza.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.dalvaza.com.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.dalvaza.com.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloaderIntent.putExtra("com.dalvaza.com.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Rejects HTML responses, such as an error page served in place of audio.
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.dalvaza.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloaderIntent);
            // Recorded only after the downloader is started, so a later request for the same URI
            // returns early at the top. The receivers use this set to decide whether a result
            // decrements activeDownloads.
            markDownloading(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Deletes the cached file for {@code fromUri} from disk, clears its flag in the map and
     * sets its status to READY. If the file does not exist, only the map is updated.
     *
     * @param fromUri the URL whose cached file should be removed
     * @return true only if the operation was actually attempted (URI was in the map)
     */
    public final boolean deleteCache(String fromUri) {
        if (audioCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (audioCache.contains(fromUri)) {
            final String url = fromUri;
            final String filePath = audioCache.getFilePath(url);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // Deletion runs asynchronously. The sticky flag and status change only when
                    // the file was really deleted; a failure is broadcast as an error message.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                audioCache.setSticky(url, false);
                                audioCache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // When the file is already gone, only the map is updated and no DELETED
                    // broadcast is sent.
                    audioCache.setSticky(url, false);
                    audioCache.setStatus(url, CacheItem.Status.READY);
                }
            }
            // Returns true for any tracked URI, even one with an empty path for which nothing
            // changed.
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        return audioCache != null ? audioCache.cacheDir() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return audioCache != null ? audioCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        return audioCache != null ? audioCache.isTracked(fromUri) : false;
    }

    public final boolean contains(String fromUri) {
        return audioCache != null ? audioCache.contains(fromUri) : false;
    }

    public final void setSticky(String fromUri, boolean sticky) {
        if (audioCache != null) {
            audioCache.setSticky(fromUri, sticky);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fromUri, status);
        }
    }

    public final void updateProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        return audioCache != null ? audioCache.getFilePath(fromUri) : "";
    }

    public final String getRelativeName(String fromUri) {
        return audioCache != null ? audioCache.getRelativeName(fromUri) : "";
    }

    /**
     * Called by the OS when this service is being destroyed.
     *
     * Unregisters all BroadcastReceivers, saves the current cache map if changed,
     * and clears the map's listener references.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before audioCache is cleared below. The saver reaches the map through the
        // static registry, so the save can proceed after this instance drops its reference. Its
        // result is not received here, because the receivers are already unregistered.
        saveCurrentCache();
        if (audioCache != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed instance.
            audioCache.statusListener = null;
            audioCache.fileDeleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets its own binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Unbinds the client — returns true so {@link #onRebind} is called on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, for the next client.
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results:
         * LOADED → switch to the loaded map if it belongs to the current cache file.
         * CANCELLED → clear loadingFileName and fire broadcastCancelled.
         * FILE_NOT_FOUND / ERROR → clear loadingFileName and fire broadcastError.
         * In MERGE_AND_DELETE mode the current map is merged into the loaded one, which then
         * becomes the current map, and the loaded file is deleted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvaza.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // MERGE_AND_DELETE mode: merge the loaded map with the current one then delete its file
                if (intent.getBooleanExtra("com.dalvaza.com.extra.MERGE_AND_DELETE", false)) {
                    boolean deleted = false;
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == false) {
                        AudioCacheMap cache = getRegisteredCache(fileName);
                        if (cache != null) {
                            if (cache != null) {
                                cache.fileDeleteListener = cacheListener;
                                cache.statusListener = itemStatusListener;
                                // The current map's items are merged into the loaded map. The
                                // loaded map then becomes current and is registered under the
                                // current name, while currentFileName stays unchanged.
                                if (cache != audioCache && audioCache != null) {
                                    cache.merge(audioCache);
                                }
                                audioCache = cache;
                                registerCache(currentFileName, audioCache);
                            }
                            // Only the loaded file is removed, asynchronously and without a
                            // completion check. Its registry entry is dropped below, so its items
                            // now live only under the current name.
                            File personalFile = getFileStreamPath(fileName);
                            String filePath = personalFile.getAbsolutePath();
                            if (personalFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                    }
                                });
                                deleteTask.execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (audioCaches != null) {
                                    audioCaches.remove(fileName);
                                }
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }

                // A LOADED result for a file that is no longer current is ignored, so a late load
                // never replaces the active map; it only ends that file's load.
                if (fileName.equals(currentFileName) == false) {
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                    return;
                }
                switchToCache(fileName, true);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
                lastLoadTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
                loadingFileName = "";
            } else if ("com.dalvaza.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dalvaza.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                // MERGE_AND_DELETE mode: only remember that the file is missing
                if (intent.getBooleanExtra("com.dalvaza.com.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.dalvaza.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                // Merge-mode load errors are dropped silently.
                if (intent.getBooleanExtra("com.dalvaza.com.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results:
         * SAVED → update {@link #lastSaveTime} and broadcast SAVED to receivers.
         * CANCELLED / ERROR → notify receivers of the failure.
         * Also starts {@link #startLoader} for {@code pendingLoadName} if one is pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvaza.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                // Results for any name other than the save in flight are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save's start time: changes made while it ran may be missing from the
                    // file, so they still count as unsaved.
                    lastSaveTime = intent.getLongExtra("com.dalvaza.com.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dalvaza.com.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dalvaza.com.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load queued while a save was running starts only once the save ends. The
                    // same happens after a cancelled or failed save, below.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.dalvaza.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.dalvaza.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvaza.com.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts for the current cache file or for URIs tracked
         * by the current map:
         *
         * DOWNLOADED → mark the item DOWNLOADED, fire the autoplay intent if requested,
         *   broadcast DOWNLOADED and decrement the active download counter; if it reaches 0,
         *   save the cache and stop the foreground state. A download for another cache file
         *   is also handed to the {@link com.dalvaza.com.AudioCacheUpdater} service.
         *
         * PROGRESS → update the download notification.
         *
         * DOWNLOADING → mark URI as DOWNLOADING in the map and broadcast it.
         *
         * CANCELLED → mark as CANCELLED in the map, decrement counter, manage foreground state.
         *
         * ERROR → mark as ERROR in the map, broadcast error, decrement counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.dalvaza.com.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.dalvaza.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || audioCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalvaza.com.extra.TO_PATH");
                    audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adds the URI to the set so that isDownloading reports it. This is also the
                    // case for downloads that this instance did not start itself.
                    markDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalvaza.com.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dalvaza.com.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dalvaza.com.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.dalvaza.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrent || audioCache.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.dalvaza.com.extra.TO_PATH");
                    // Marked sticky before the status changes to DOWNLOADED, so status listeners
                    // already see the sticky flag.
                    audioCache.setSticky(fromUri, true);
                    audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.dalvaza.com.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvaza.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only skips autoplay; the download is
                                // still recorded and broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The flag must be read before the URI leaves downloadingUrls, because
                    // isDownloading would return false afterwards and the counter would never be
                    // decremented for a download this service started under another cache file.
                    boolean downloadingDecremented = isCurrent || isDownloading(fromUri);
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        // The set is dropped when it empties; markDownloading creates a new one on
                        // demand.
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (downloadingDecremented) {
                        activeDownloads--;
                        // Clamped so that extra or duplicate results can never push the counter
                        // below zero. At zero, the cache is saved if it changed, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // insert item into the map of another cache file:
                if (isCurrent == false) {
                    String toPath = intent.getStringExtra("com.dalvaza.com.extra.TO_PATH");
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterService = new Intent("com.dalvaza.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, onto the updater request. The three extras set
                            // below then override any copied values with the same keys.
                            updaterService.putExtras(intent.getExtras());
                        }
                        updaterService.putExtra("com.dalvaza.com.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterService.putExtra("com.dalvaza.com.extra.KEY", fromUri);
                        updaterService.putExtra("com.dalvaza.com.extra.PATH", toPath);
                        // On API 26 and above, a service started this way must call
                        // startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                    }
                }
            } else if ("com.dalvaza.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download progress
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || audioCache.isTracked(fromUri))) {
                    long downloaded = intent.getLongExtra("com.dalvaza.com.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.dalvaza.com.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dalvaza.com.extra.TO_PATH");
                    if (toPath != null) {
                        // Keeps only the file name for the notification text, for example
                        // "/data/cache/a1.mp3" becomes "a1.mp3". A backslash is the fallback
                        // separator. A path with neither separator is shown whole.
                        int p = toPath.lastIndexOf('/');
                        if (p < 0) {
                            p = toPath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            toPath = toPath.substring(p + 1);
                        }
                    } else {
                        toPath = "";
                    }
                    // Both byte counts are cast to int and passed on the same scale, so the bar
                    // shows their ratio. For example, 1,250,000 of 5,000,000 bytes shows a
                    // quarter.
                    Notification notification = getNotificationBuilder().setContentText(toPath)
                            .setProgress((int) totalSize, (int) downloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dalvaza.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled the downloader
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalvaza.com.FileDownloader.broadcast.ERROR".equals(action)) {
                // errors
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || audioCache.isTracked(fromUri))) {
                    audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.dalvaza.com.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalvaza.com.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalvaza.com.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.dalvaza.com.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater broadcasts for downloads that belong to another
         * cache file:
         *
         * SAVED → fire the autoplay intent if requested, broadcast downloaded and, if this
         *   service tracked the download, decrement the active download counter.
         * CANCELLED / ERROR → if this service tracked the download, decrement the counter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvaza.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalvaza.com.extra.PATH");
                    if (intent.getBooleanExtra("com.dalvaza.com.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvaza.com.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Checked before the URI is removed from downloadingUrls; only downloads this
                    // instance recorded decrement activeDownloads. Others are still broadcast as
                    // downloaded, but the counter is left alone.
                    boolean downloadingDecremented = isDownloading(fromUri);
                    if (downloadingDecremented) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.dalvaza.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // cancelled the updater
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.dalvaza.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // errors
                String fromUri = intent.getStringExtra("com.dalvaza.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvaza.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvaza.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalvaza.com.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalvaza.com.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvaza.com.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalvaza.com.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in SharedPreferences that the cache file {@code fileName} was not found.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // Stored as "notfound_" plus the name, for example "notfound_list1" is set to true.
        // apply() writes asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

}
