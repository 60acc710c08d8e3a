/*
 * Wraps HttpURLConnection for downloads. openConnection sets timeouts and headers, and a caller
 * can reject a response by its content type. downloadToFile then checks the status, streams the
 * body into the file and drives the ProgressCallback. downloadToFile always disconnects in its
 * finally block, so each connection serves one download.
 */
package com.dalvitix.dev22.hindiaudiobible;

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
 * HTTP downloads: open a connection, check its content type, copy its body to a file with progress.
 */
final class HttpUtils {
    /** Progress of downloadToFile; onProgress returns true to stop the download. */
    interface ProgressCallback {
        /**
         * Bytes between progress reports; values below 1 are treated as 1.
         */
        int getUpdateStep();

        /**
         * Called once before any body bytes, with the Content-Length, or 0 when that header is
         * missing or not a number.
         */
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    /** Progress is also reported this often while bytes arrive, so that a slow download can stop. */
    private static final long UPDATE_INTERVAL_MS = 1000;

    private HttpUtils() {
    }

    /** Opens an HTTP(S) connection with the given Accept header (null for none) and user agent. */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(spec).openConnection();
        // Only http and https URLs yield an HttpURLConnection; any other scheme is refused here
        // with an IOException.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + spec);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /** True when the response's media type (without its parameters) is one of the given ones. */
    static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // With no Content-Type header nothing is rejected.
        if (type == null) {
            return false;
        }
        // Drops parameters before comparing case-insensitively: "Audio/MPEG; charset=x" becomes
        // "Audio/MPEG", which matches "audio/mpeg".
        type = type.split(";", 2)[0].trim();
        for (String unacceptable : mimeTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting progress every getUpdateStep() bytes (and at
     * least once a second). A failed or stopped download leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // Any status outside 2xx fails before the file is opened, and that includes a redirect
            // that was not followed. The finally block still deletes whatever file already sat at
            // that path.
            if (code < 200 || code >= 300) {
                throw new IOException(String.format(Locale.US, "HTTP %d %s", code, connection.getResponseMessage()));
            }
            String length = connection.getHeaderField("Content-Length");
            long total = 0;
            try {
                total = length != null ? Long.parseLong(length.trim()) : 0;
            } catch (NumberFormatException e) {
                total = 0;
            }
            callback.setTotalBytes(total);
            // Example with a step of 65536: the first report comes on the read that brings the
            // total to 65536 or more. The next comes 65536 bytes past the count actually reported,
            // because nextStep is reset from done rather than advanced by a fixed amount.
            long step = Math.max(callback.getUpdateStep(), 1);
            long done = 0;
            long nextStep = step;
            // Milliseconds taken from nanoTime, a monotonic clock, so changes to the wall clock do
            // not shift the one-second fallback.
            long nextTime = System.nanoTime() / 1000000 + UPDATE_INTERVAL_MS;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.nanoTime() / 1000000;
                    if (done >= nextStep || now >= nextTime) {
                        nextStep = done + step;
                        nextTime = now + UPDATE_INTERVAL_MS;
                        if (callback.onProgress(done)) {
                            // A stop request returns with complete still false, so the finally
                            // block deletes the partly written file.
                            return;
                        }
                    }
                }
            }
            // Reached only after the body is read to end of stream and both streams have closed
            // without error.
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
