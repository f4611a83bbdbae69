package com.galbenia.app884013;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener listener;
    /**
     * These fields are written from onStartCommand and onDestroy on the main thread and read by
     * the worker thread running onHandleIntent.
     */
    private volatile boolean cancelRequested;
    private volatile long timestamp;
    private volatile String downloadUri;
    /** URIs cancelled before their request ran, with the cancel's timestamp. */
    private final Map<String, Long> cancelledQueued = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }


    // Method to download a file and save it to a location on the device
    private File downloadFile(String srcUri, String dstFilePath, String ifNoneMatch, final Collection<String> mimeTypePrefixesToAvoid, final boolean overwrite, final Intent sourceIntent) {
        // Start by checking parameters
        if (srcUri == null || dstFilePath == null) return null;

        final File result;    // Return value (null if failure)

        // Check if path given is an existing directory
        File fDstFile = new File(dstFilePath);
        if (fDstFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(srcUri, null, null);
            if (fileName == null) {
                // Only IOException is turned into an ERROR broadcast below; this exception leaves
                // onHandleIntent uncaught.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            fDstFile = new File(fDstFile, fileName);
        }

        // If file on disk already exists and overwrite not requested, simply return the file
        if (!overwrite && fDstFile.exists()) {
            // No network, lock or DOWNLOADING broadcast in this case; the caller still broadcasts
            // DOWNLOADED for the existing file.
            return fDstFile;
        }

        // Hold a WiFi lock while the download runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however many acquires happened.
                wLock.setReferenceCounted(false);
                try {
                    wLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is tolerated; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            // Broadcast a message noting progress
            String absoluteFilePath = fDstFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so the FROM_URI and TO_PATH set next replace any
            // same-named extras.
            if (sourceIntent != null) i.putExtras(sourceIntent.getExtras());
            i.putExtra("com.galbenia.app884013.extra.FROM_URI", srcUri);
            i.putExtra("com.galbenia.app884013.extra.TO_PATH", absoluteFilePath);
            broadcastManager.sendBroadcast(i);

            // Actually do the download
            // Initialise progress listener instance
            listener = new DownloadProgressListener(srcUri, new Intent(sourceIntent));
            // The listener is kept in a field so onDestroy and a CANCEL intent can flag the
            // running download through it.
            DownloadHelper.download(srcUri, fDstFile, ifNoneMatch, mimeTypePrefixesToAvoid, listener);

            // Flag that we succeeded
            result = fDstFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(srcUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Release only when held, because acquire may have failed or been skipped.
            if (wLock != null && wLock.isHeld()) {
                wLock.release();
            }
        }

        // Return the file
        return result;
    }

    private void broadcastCancelled(String srcUri, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction("com.galbenia.app884013.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) i.putExtras(sourceIntent.getExtras());
        i.putExtra("com.galbenia.app884013.extra.FROM_URI", srcUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String srcUri, String errorMessage, Intent sourceIntent) {
        Intent i = new Intent();
        i.setAction("com.galbenia.app884013.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) i.putExtras(sourceIntent.getExtras());
        i.putExtra("com.galbenia.app884013.extra.FROM_URI", srcUri);
        i.putExtra("com.galbenia.app884013.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Notify running thread that cancellation requested
        cancelRequested = true;

        // Do the same for any download in progress
        if (listener != null) listener.cancelled = true;

        // Call superclass method
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL was handled in onStartCommand
        if ("com.galbenia.app884013.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        cancelRequested = false;

        // Extract fields from intent
        downloadUri = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
        // A missing timestamp reads as 0, which disables the age check on cancel requests.
        timestamp = intent.getLongExtra("com.galbenia.app884013.extra.TIMESTAMP", 0L);
        String dstFilePath = intent.getStringExtra("com.galbenia.app884013.extra.TO_PATH");
        String ifNoneMatch = intent.getStringExtra("com.galbenia.app884013.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypePrefixesToAvoid = intent.getStringArrayListExtra("com.galbenia.app884013.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.galbenia.app884013.extra.OVERWRITE", true);

        if (downloadUri == null || dstFilePath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        Long cancelledAt = cancelledQueued.remove(downloadUri);
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // Try to download the file
        File downloadedFile = downloadFile(downloadUri, dstFilePath, ifNoneMatch, mimeTypePrefixesToAvoid, overwrite, intent);
        // Checked after downloadFile returns, so an interrupted download reports CANCELLED and
        // never DOWNLOADED, even when a file came back.
        if (cancelRequested) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        if (downloadedFile != null) {
            // We succeeded - send a broadcast indicating our success
            String absoluteFilePath = downloadedFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.galbenia.app884013.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) i.putExtras(intent.getExtras());
            i.putExtra("com.galbenia.app884013.extra.FROM_URI", downloadUri);
            i.putExtra("com.galbenia.app884013.extra.TO_PATH", absoluteFilePath);
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if intent requests cancellation of the current download
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.galbenia.app884013.FileDownloader.action.CANCEL")) {
                String compareUri = intent.getStringExtra("com.galbenia.app884013.extra.FROM_URI");
                long newTimestamp = intent.getLongExtra("com.galbenia.app884013.extra.TIMESTAMP", 0L);
                // A cancel is ignored only when both timestamps are set and it predates the
                // running request: running 2000, cancel 1500 is ignored; either side at 0 always
                // passes.
                boolean timestampOk = !(newTimestamp != 0 && timestamp != 0 && newTimestamp < timestamp);

                // A cancel without FROM_URI stops whatever is running; an empty URI never matches;
                // otherwise it must equal the URI currently being downloaded.
                if (compareUri == null || (compareUri.length() > 0 && compareUri.equals(downloadUri) && timestampOk)) {
                    // Notify running thread that cancellation requested
                    cancelRequested = true;

                    // Do the same for any download in progress
                    if (listener != null) listener.cancelled = true;

                    // Send a broadcast indicating cancellation
                    broadcastCancelled(downloadUri, intent);
                }
                // A request still queued reports CANCELLED when its turn comes
                else if (compareUri.length() > 0)
                    cancelledQueued.put(compareUri, newTimestamp);
            }
        }

        // The CANCEL intent is still handed to the superclass, so it is also queued for
        // onHandleIntent, which skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /// Helper class to receive progress updates from the file-download thread.
    /// Responsible for broadcasting this progress, as well as for determining if the thread should cancel itself.
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String sourceUri;
        private Intent requestIntent;

        private long totalBytes;

        DownloadProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval() {
            // Report progress every 5% of the file or every 2 MB, whichever is less frequent
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(final long expectedBytes) {
            // Store the expected file size for progress broadcasts
            totalBytes = expectedBytes;
        }

        @Override
        public final boolean onProgress(final long totalBytesRead) {
            // Broadcast progress unless cancelled; returning true stops the download
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.galbenia.app884013.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) i.putExtras(requestIntent.getExtras());
                i.putExtra("com.galbenia.app884013.extra.FROM_URI", sourceUri);
                i.putExtra("com.galbenia.app884013.extra.PROGRESS_BYTES", totalBytesRead);
                i.putExtra("com.galbenia.app884013.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(i);
            }

            // Reporting true here is what makes DownloadHelper stop reading, so a cancel takes
            // effect at the next progress report.
            return cancelled;
        }
    }
}
