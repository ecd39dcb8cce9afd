/*
 * Handles one load per work intent, in arrival order, on a single worker thread; a CANCEL intent
 * instead raises the cancel flag of the load that is running. That flag is held in loadTask, which
 * the main thread reads when a CANCEL intent or onDestroy arrives and which the worker sets and
 * clears around each load.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file into a new {@link AudioCacheMap} on the IntentService worker thread and
 * registers it with {@link AudioCacheService#registerCache}. It reports the result as a local
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread reads it to cancel while the worker thread writes it; null
     * when no load runs.
     */
    private volatile CacheTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still in progress at its next cancel check, so its map is never registered.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the load that is running; the CANCEL intent itself is then queued and ignored.
        if (intent != null && "com.dalvaza.com.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null || "com.dalvaza.com.AudioCacheLoader.action.CANCEL".equals(workIntent.getAction())) {
            return;
        }
        String fileName = workIntent.getStringExtra("com.dalvaza.com.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any read failure other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            CacheTask task = new CancelFlag();
            loadTask = task;
            try {
                cache.load(this, fileName, task);
                // load returns normally when cancelled and leaves the map empty, so the flag is
                // checked here to keep a partial result from being registered.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadTask = null;
        }
        Intent nextIntent = new Intent("com.dalvaza.com.AudioCacheLoader.broadcast." + result);
        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nextIntent.putExtras(workIntent);
        broadcastManager.sendBroadcast(nextIntent);
    }
}
