/*
 * Streams a URL's body into a temporary sibling file in 16 KB reads, then moves it into place. The
 * response is checked before any byte is written: status range first, then rejected content-type
 * prefixes, and only then is the length passed to the listener. Progress is reported by byte
 * count, and a true return from the listener ends the download. A finally block deletes the
 * temporary file on every exit that did not rename it, and disconnects HTTP connections.
 */
package com.galbenia.app884013;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file. The data is written to "dst.part" and renamed to dst only once the
 * whole body has been read, so a cancel or an error never leaves a partial file at dst.
 */
public final class DownloadHelper {
    private static final int TIMEOUT_MILLIS = 30000;

    public interface ProgressListener {
        /** Number of bytes between two onProgress calls. */
        int getProgressInterval();
        /** Called before reading with the Content-Length, or -1 when unknown. */
        void setTotalBytes(long expectedBytes);
        /** Returns true to stop the download. */
        boolean onProgress(long totalBytesRead);
    }

    private DownloadHelper() {}

    /**
     * Returns true when dst holds the complete download, false when the listener cancelled it.
     * Every failure, including an HTTP error status and a content type that starts with one of
     * mimeTypePrefixesToAvoid, throws IOException.
     *
     * @param acceptHeader sent as the Accept header when not empty
     */
    public static boolean download(String srcUri, File dst, String acceptHeader,
                                   Collection<String> mimeTypePrefixesToAvoid,
                                   ProgressListener listener) throws IOException {
        URLConnection connection;
        try {
            connection = new URL(srcUri).openConnection();
        } catch (IllegalArgumentException e) {
            // Rewrapped so a bad URI takes the same IOException path as network errors.
            throw new IOException("Invalid URI: " + srcUri, e);
        }
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null && acceptHeader.length() > 0)
            connection.setRequestProperty("Accept", acceptHeader);
        File tmp = new File(dst.getPath() + ".part");
        // Set only after a successful rename; while it is false, the finally block deletes the
        // temporary file.
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                // Sends the request; a status such as 304 or 404 throws before the temporary file
                // is created.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " for " + srcUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && mimeTypePrefixesToAvoid != null) {
                // Case-insensitive on both sides: prefix "text/" rejects "Text/HTML;
                // charset=utf-8". Null or empty prefixes are skipped.
                String type = contentType.trim().toLowerCase(Locale.US);
                for (String prefix : mimeTypePrefixesToAvoid) {
                    if (prefix != null && prefix.length() > 0 && type.startsWith(prefix.toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + contentType + " for " + srcUri);
                }
            }
            long expected = connection.getContentLength();
            if (listener != null) listener.setTotalBytes(expected);

            long total = 0;
            long sinceReport = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        sinceReport += n;
                        // The interval is clamped to at least 1 byte. With an interval of 32768
                        // and full 16384-byte reads, onProgress runs after every second read.
                        if (listener != null && sinceReport >= Math.max(1, listener.getProgressInterval())) {
                            sinceReport = 0;
                            // Both finally blocks still close the streams, and the partial file is
                            // deleted.
                            if (listener.onProgress(total)) return false;
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // 900 bytes read against a Content-Length of 1000 throws here; with an unknown length
            // (-1), any size is accepted.
            if (expected >= 0 && total < expected)
                throw new IOException("Connection closed after " + total + " of " + expected + " bytes");
            // A last report with the final count, which can still cancel before the move.
            if (listener != null && listener.onProgress(total)) return false;
            if (dst.exists() && !dst.delete())
                throw new IOException("Unable to replace " + dst);
            if (!tmp.renameTo(dst))
                throw new IOException("Unable to rename " + tmp + " to " + dst);
            complete = true;
            return true;
        } finally {
            if (!complete) tmp.delete();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
