/*
 * Handles one download per work intent, in arrival order, on a single worker thread. The body is
 * written to TO_PATH plus .part and renamed only once it is whole, so TO_PATH never holds a
 * partial body written here. A CANCEL intent, or onDestroy, raises the flag of the running
 * download, which the read loop checks before each write.
 */
package com.dalvaza.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on the IntentService worker thread. It sends the local broadcasts
 * DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. A failed or cancelled download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.dalvaza.com.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.dalvaza.com.FileDownloader.action.CANCEL";
    /** The least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile: written by the worker, read by the main thread to cancel; null between downloads.
     */
    private volatile CacheTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running download so its loop stops at the next chunk and the part file is
        // removed.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the download that is running; the CANCEL intent itself is then queued and ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null || ACTION_CANCEL.equals(workIntent.getAction())) {
            return;
        }
        CacheTask task = new CancelFlag();
        downloadTask = task;
        String toPath = workIntent.getStringExtra("com.dalvaza.com.extra.TO_PATH");
        File partFile = new File(toPath + ".part");
        // Sent before connecting, so receivers hear DOWNLOADING even for a request that then
        // fails.
        broadcastManager.sendBroadcast(result("DOWNLOADING", workIntent));
        try {
            if (download(workIntent, partFile, task)) {
                // A failed rename is reported as ERROR through the catch below.
                if (!partFile.renameTo(new File(toPath))) {
                    throw new IOException("can't move the download to " + toPath);
                }
                broadcastManager.sendBroadcast(result("DOWNLOADED", workIntent));
            } else {
                broadcastManager.sendBroadcast(result("CANCELLED", workIntent));
            }
        } catch (IOException e) {
            Intent error = result("ERROR", workIntent);
            // Falls back to toString when the exception carries no message, so the extra is never
            // null.
            error.putExtra("com.dalvaza.com.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            // After a successful rename this finds no file; after cancellation or failure it
            // removes the partial body.
            partFile.delete();
            downloadTask = null;
        }
    }

    /**
     * Writes the body of FROM_URI's response to partFile.
     *
     * @return false when the task was cancelled before the body was whole
     */
    private boolean download(Intent request, File partFile, CacheTask task) throws IOException {
        String fromUri = request.getStringExtra("com.dalvaza.com.extra.FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra("com.dalvaza.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code outside 200 to 299 becomes an ERROR
            // broadcast.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.dalvaza.com.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Parameters are cut off and case is ignored. Example: audio/MPEG; charset=x
                // becomes audio/MPEG and matches a refused audio/mpeg.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS, since the current time is
            // far more than 250 ms past 0.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before writing, so once cancelled no further bytes reach the part
                    // file.
                    if (task.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra("com.dalvaza.com.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.dalvaza.com.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // A cancel that arrives after the last read still makes the download count as
            // cancelled.
            return !task.isCancelled();
        } finally {
            // Runs on every exit, including the cancelled return and thrown errors.
            connection.disconnect();
        }
    }

    /** A broadcast of the given result that carries the request's extras. */
    private Intent result(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so receivers can match a broadcast to its FROM_URI and
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
