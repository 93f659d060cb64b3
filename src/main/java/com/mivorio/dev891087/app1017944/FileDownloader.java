/*
 * An IntentService that downloads one queued request at a time on its worker thread, saving a URI
 * to a file path. It reports each stage through local broadcasts (downloading, progress,
 * downloaded, cancelled, error) that carry the request's own extras. Cancel intents are caught in
 * onStartCommand on the main thread and never queued. They flag the running transfer through the
 * volatile fields and the ProgressListener, and record the URI with its timestamp in
 * cancelledUris. onHandleIntent consults that map before starting a queued request. HttpDownloader
 * does the transfer and polls the listener after each chunk to learn whether to stop.
 */
package com.mivorio.dev891087.app1017944;

import android.app.IntentService;
import android.content.Context;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Replaced for every download in downloadFile. onStartCommand and onDestroy set its cancelled
     * flag so the running transfer sees the cancel at its next progress callback.
     */
    ProgressListener downloadListener;
    /**
     * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the main thread writes it (cancel, onDestroy) while the worker thread reads
     * it after the transfer.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp of the request now on the worker; 0 when that request carried none.
     */
    private volatile long timestamp;
    /**
     * URI of the request now on the worker, matched against the URI of an incoming cancel.
     */
    private volatile String fromUri;
    /** Cancelled URIs with the time of the cancel, read when their queued request comes up. */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // The name is given to IntentService for its worker thread.
        super("FileDownloader");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a transfer still running when the service is
        // destroyed stops at its next progress callback.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Handles the cancel action: cancels the current download when the request matches it, and
     * a queued request of the URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel our current download
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev891087.app1017944.FileDownloader.action.CANCEL")) {

                String uri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TIMESTAMP", 0);
                // Compares the cancel's stamp with the stamp of the request currently on the
                // worker.
                boolean cancel = cancels(timestamp, this.timestamp);
                // A cancel without a URI stops whatever is running, and an empty URI stops
                // nothing. Otherwise the URI must equal the running request's URI and the stamps
                // must pass cancels.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && cancel)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                }
                // A queued request of the URI is skipped when its turn comes. The worker announces
                // each cancellation once: then, or when the cancelled transfer returns.
                if (uri != null && uri.length() > 0) {
                    cancelledUris.put(uri, timestamp);
                }
                // A cancel is no download request: it is not queued, and the queued downloads go on.
                return START_NOT_STICKY;
            }
        }

        // Any other intent goes to IntentService, which queues it for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Whether a cancel stamped cancelTime applies to a request stamped requestTime (0: unstamped). */
    private static boolean cancels(long cancelTime, long requestTime) {
        // Example: cancel 500 against request 400 passes and cancel 300 against request 400 fails,
        // so an older cancel cannot stop a newer request for the same URI; a 0 on either side
        // always passes.
        return cancelTime == 0 || requestTime == 0 || cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared for each request so a cancel of the previous download does not carry over.
        cancelled = false;
        // Stored in fields rather than locals so onStartCommand can match later cancels against
        // this request.
        fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev891087.app1017944.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded over.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.OVERWRITE", true);
        // Missing URI or path sends an error broadcast with a resource message; fromUri in it may
        // itself be null.
        if (fromUri == null || toPath == null) {
            String message = getString(R.string.error_invalid_parameters);

            // Send a broadcast announcing that the download was cancelled due to an error
            broadcastError(fromUri, message, intent);
            return;

        } else {

            // Skip a request cancelled while it was queued
            Long cancelledAt = cancelledUris.remove(fromUri);
            if (cancelledAt != null && cancels(cancelledAt, timestamp)) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // Download the file to the given path
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Report a cancellation that happened during the download
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // Send a broadcast announcing that the download completed
            if (toFile != null) {
                broadcastComplete(fromUri, toFile.getAbsolutePath(), intent);
            }

            return;
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file is kept and returned as is, so the request ends with a downloaded
        // broadcast and no downloading or progress broadcasts.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // A full-mode Wi-Fi lock keeps the Wi-Fi radio active during the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appkit-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toAbsolutePath = toFile.getAbsolutePath();
            // Send a broadcast announcing that we are downloading
            broadcastDownloading(fromUri, toAbsolutePath, originalIntent);
            // Progress broadcasts use a copy of the request intent, and the new listener starts
            // uncancelled.
            downloadListener = new ProgressListener(fromUri, new Intent(originalIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the list raises FileNotFoundException. That
                // is an IOException, so the catch below turns it into an error broadcast with that
                // message.
                if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, toFile, downloadListener);
            }
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            // Send a broadcast announcing that the download was cancelled due to an error
            broadcastError(fromUri, e.getMessage(), originalIntent);

            return null;

        } finally {
            // The finally block runs on every exit, including thrown exceptions; isHeld skips the
            // release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // All extras of the request are copied first, so the FROM_URI and TO_PATH put
            // afterwards override the request's values.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // putExtras(Intent) copies the request's extras like the other broadcasts, then
            // FROM_URI is set again.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", fromUri);
        // Receivers get the message under ERROR_MESSAGE alongside the request's original extras.
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is whatever setTotalBytes last stored, 0 before it is called.
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastComplete(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", fromUri);
        // TO_PATH carries the absolute path of the saved file, which differs from the request when
        // a directory was given.
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The callback given to HttpDownloader for one download: it reports the total size, sets the
     * buffer size and reports progress.
     */
    final class ProgressListener implements HttpDownloader.DownloadCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by a matching cancel or onDestroy, and read on the worker in
         * onProgress.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, at least 2MB
            return Math.max((int) (this.totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no progress is broadcast, and returning true tells the downloader to
            // stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by getBufferSize and by each progress broadcast.
            this.totalBytes = totalBytes;
        }
    }

}
