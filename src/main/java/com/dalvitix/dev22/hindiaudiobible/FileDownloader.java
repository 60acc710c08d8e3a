/*
 * Runs queued downloads on the IntentService worker thread, saving each URL to a file or directory
 * and reporting start, progress, completion, errors and cancellation as local broadcasts that copy
 * the request intent's extras. onStartCommand handles cancel requests on the main thread before
 * the intent is queued, by setting the shared cancelled flags. onHandleIntent skips cancel intents
 * and passes every other request to downloadFile, which holds a Wi-Fi lock while HttpUtils streams
 * the body. The fromUri and timestamp fields record the active download so that cancel requests
 * can be matched against it.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader: Asynchronously download a file from the web with progress info
 * Posts progress data via broadcasts
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel requests are acted on in onStartCommand; onHandleIntent only discards them once they
     * reach the queue.
     */
    private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.action.CANCEL";

    /**
     * Extras read from request intents; the same keys are put on the outgoing broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dalvitix.dev22.hindiaudiobible.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dalvitix.dev22.hindiaudiobible.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalvitix.dev22.hindiaudiobible.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dalvitix.dev22.hindiaudiobible.extra.OVERWRITE";
    /**
     * A value of 0 means no timestamp was given, and a 0 on either side disables the age check in
     * onStartCommand.
     */
    private static final String EXTRA_TIMESTAMP = "com.dalvitix.dev22.hindiaudiobible.extra.TIMESTAMP";

    /**
     * Every broadcast first copies the request intent's extras and then overwrites FROM_URI, so
     * receivers can read their own request extras back.
     */
    private static final String BROADCAST_DOWNLOADED = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.dalvitix.dev22.hindiaudiobible.FileDownloader.broadcast.CANCELLED";

    /**
     * Extras that appear only on outgoing broadcasts.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.dalvitix.dev22.hindiaudiobible.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalvitix.dev22.hindiaudiobible.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, which runs before any command, so every broadcast helper can rely on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onDestroy and by cancel requests, and read on the worker thread
     * after the download returns. It is reset to false when each queued download starts.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download most recently started on the worker thread; onStartCommand reads it on
     * the main thread to decide whether a cancel request applies.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the active request, compared with a cancel request's timestamp.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download; cancel paths set its own flag because that flag is what stops
     * progress broadcasts during streaming.
     */
    ProgressListener progressListener;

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
        // Both flags are set so the running listener returns true to HttpUtils from its next
        // onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the active download is ignored
                    boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                    // A null URI cancels whatever is active; an empty URI never matches. The
                    // broadcast names the active URI, not the requested one.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);

                        // Only a cancel-all request stops the service; a targeted cancel leaves
                        // later queued downloads to run.
                        if (fromUri == null) {
                            stopSelf();
                        }
                    }
                }
            }
        }

        // The superclass queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // Stored before the download begins so cancel requests that arrive during it can match.
        final String fromUri = this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The flag is checked after downloadFile returns, so a cancel beats a completed file.
            // A failed download that was also cancelled sends both an error and a cancelled
            // broadcast.
            if (cancelled) {
                broadcastCancelled(this.fromUri, intent);
            } else {
                // Null means an IOException occurred and an error broadcast was already sent.
                if (toFile != null) {
                    broadcastDownloaded(this.fromUri, toFile.getAbsolutePath(), intent);
                }
            }
        }
    }

    /**
     * Resolves the target file and downloads into it. Returns the file, or null after broadcasting
     * an IOException.
     */
    private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (spec != null && path != null) {
            File targetFile = new File(path);
            // When the path is a directory, the file name is guessed from the URL alone.
            if (targetFile.isDirectory()) {
                String filename = URLUtil.guessFileName(spec, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(targetFile, filename);
            }

            // An existing file is returned without any downloading or progress broadcast, and
            // onHandleIntent still reports it as downloaded.
            if (!overwrite && targetFile.exists()) {
                return targetFile;
            }

            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // A non-reference-counted lock is freed by a single release, whatever the number
                // of acquire calls.
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the exception is logged and the download continues
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(spec, targetFile.getAbsolutePath(), sourceIntent);
                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                progressListener = new ProgressListener(spec, new Intent(sourceIntent));
                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                // If no connection is returned, nothing is written but the target file is still
                // returned.
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so a rejected content type is
                        // reported through broadcastError below.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, targetFile, progressListener);
                }
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(spec, e.getMessage(), sourceIntent);
            } finally {
                // The lock is released on success, on IOException and on any other exception
                // alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String spec, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only this helper checks for null extras before copying them.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        // Added after the copy so it replaces any FROM_URI the request carried.
        intent.putExtra(EXTRA_FROM_URI, spec);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String spec, String path, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request extras are copied first, so the URI and path put below take precedence.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, spec);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String spec, String path, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent before the connection opens, so receivers learn the resolved target path early.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, spec);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String spec, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The message comes from the caught exception or from a string resource.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, spec);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * HttpUtils callback for one download. Its cancelled flag is set from the main thread by
     * onDestroy and by cancel requests.
     */
    private final class ProgressListener implements HttpUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getUpdateStep() {
            // Example: a total of 100 MB gives 5 MB steps (5%), while 10 MB or an unknown total of
            // 0 falls back to the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and the returned true is passed
            // back to HttpUtils.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    /**
     * Sends bytes so far and the total, which stays 0 if setTotalBytes was never called.
     */
    private void broadcastProgress(String spec, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, spec);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }
}
