/*
 * Offers static helpers that are used in order: open a checked HTTP connection, optionally test
 * its media type, then stream its body to a file. download reports the length, then progress after
 * each full buffer. It always disconnects, and on cancel or failure it removes the partial file.
 */
package com.mivorio.dev891087.app1017944;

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
 * Plain HTTP GET of one file with HttpURLConnection (the JVM's proxy settings apply).
 */
public final class HttpDownloader {

    /** Told the total size, asked for the buffer size and told the progress after each buffer. */
    public interface DownloadCallback {
        /** Bytes read and written between two progress reports. */
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /** 0 when the server sends no length. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * The class has only static methods and is never instantiated.
     */
    private HttpDownloader() {
    }

    /**
     * Connects to url with the given Accept header (none when null). Returns null for a URL that
     * is not HTTP; an HTTP error status throws an IOException with the status line.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // A scheme such as file: gives a connection that is not HTTP, and null is returned; https
        // passes because its connection is a subclass of HttpURLConnection.
        if (!(urlConnection instanceof HttpURLConnection))
            return null;
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so every request header must be set before this line.
        int code = connection.getResponseCode();
        // Only 4xx and 5xx statuses throw; a 3xx that was not followed is returned to the caller.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * Whether the response's media type (parameters dropped) is one of types; "type/*" entries
     * match every subtype.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Parameters are dropped: "audio/mpeg; charset=x" is compared as "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type == null)
                continue;
            String t = type.trim().toLowerCase(Locale.US);
            if (t.equals(contentType) || (t.endsWith("/*") && contentType.startsWith(t.substring(0, t.length() - 1))))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to toFile. Returns false when the callback cancelled; a cancelled
     * or failed download leaves no file behind.
     */
    public static boolean download(HttpURLConnection connection, File toFile, DownloadCallback callback) throws IOException {
        long totalBytes = 0;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                // A negative length is reported as 0, the same as a missing or unreadable one.
                totalBytes = Math.max(0, Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                totalBytes = 0;
            }
        }
        callback.setTotalBytes(totalBytes);
        // At least one byte, even if the callback asks for 0 or less.
        byte[] buffer = new byte[Math.max(callback.getBufferSize(), 1)];
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(toFile);
            long progressBytes = 0;
            boolean end = false;
            while (!end) {
                int filled = 0;
                // The buffer is filled completely before each report, so progress rises in
                // buffer-sized steps, except for the last.
                while (filled < buffer.length) {
                    int n = in.read(buffer, filled, buffer.length - filled);
                    if (n < 0) {
                        end = true;
                        break;
                    }
                    filled += n;
                }
                // The final, possibly empty, partial buffer is still written and reported, so
                // onProgress is always called once at the end.
                out.write(buffer, 0, filled);
                progressBytes += filled;
                // A cancel returns false, and the finally block then deletes the file because
                // complete is still false.
                if (callback.onProgress(progressBytes))
                    return false;
            }
            out.flush();
            complete = true;
            return true;
        } finally {
            if (out != null)
                try { out.close(); } catch (IOException e) { }
            if (in != null)
                try { in.close(); } catch (IOException e) { }
            // The connection is always closed here, so it cannot be reused after download returns.
            connection.disconnect();
            // Removes the partial file after a cancel or any exception.
            if (!complete)
                toFile.delete();
        }
    }
}
