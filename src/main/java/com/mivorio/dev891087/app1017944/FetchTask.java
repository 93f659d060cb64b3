/*
 * Fetches a status line in the background and hands the result to a callback. doInBackground
 * derives the status page address from the stream URL, checks the response code and reads a
 * bounded page, then parses it. On failure it records an error code instead of throwing.
 * onPostExecute runs on the main thread, reads that code, and reports any error before the result.
 * The URL field is set before and during the run, so the owner can tell which source a task
 * belongs to.
 */
package com.mivorio.dev891087.app1017944;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html) of a stream's host. Its body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failure reports onFetchError with a code, then onFetchComplete with FetchResult.empty().
 */
class FetchTask extends ResolveTask<String, FetchResult> {
    /** The source is no http URL, or its host has no status page there (an HTTP error). */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The host could not be reached or did not answer in time. */
    static final int ERROR_NETWORK = -2;
    /** The host answered with something that is no SHOUTcast status line. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    /**
     * Passed to openConnection for the status page request.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Caps how much of the page is read before parsing.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    interface FetchCallback {
        void onFetchComplete(FetchResult result);

        /**
         * A no-op by default, so callers that only need the result need not implement it.
         */
        default void onFetchError(String source, int code) {
        }
    }

    private final FetchCallback callback;
    /**
     * Written on the calling thread and on the worker, read from either, hence volatile.
     */
    private volatile String url;
    /**
     * 0 while no error has happened; set on the worker and read in onPostExecute.
     */
    private volatile int errorCode;

    FetchTask(FetchCallback callback) {
        this.callback = callback;
    }

    String getUrl() {
        return url;
    }

    /** Sets the URL at once, so a caller comparing URLs sees it before the task runs. */
    final AsyncTask<String, Void, FetchResult> execute(String source) {
        url = source;
        return super.execute(source);
    }

    @Override
    protected FetchResult doInBackground(String... params) {
        url = params.length > 0 ? params[0] : null;

        HttpURLConnection connection = null;
        try {
            URL source = new URL(url);
            // Only http and https sources have a status page; any other scheme gives
            // ERROR_NO_STATUS_PAGE without a request.
            if (!"http".equals(source.getProtocol()) && !"https".equals(source.getProtocol())) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return FetchResult.empty();
            }

            connection = openConnection(new URL(source, "/7.html").toString(), TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return FetchResult.empty();
            }

            // A page that is not a status line becomes ERROR_NOT_SHOUTCAST, kept apart from
            // network failures.
            FetchResult result = parse(readPage(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_NOT_SHOUTCAST;
                return FetchResult.empty();
            }
            return result;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns and the caught exceptions.
                connection.disconnect();
            }
        }
        // Reached only after one of the catch blocks has set errorCode.
        return FetchResult.empty();
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so the page can exceed it by up to one buffer
            // (4096 bytes).
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even if a read fails; the IOException still reaches
            // doInBackground.
            in.close();
        }
    }

    /** Returns null when the page holds no status line. */
    static FetchResult parse(String page) {
        // Strips HTML tags, across lines too because of (?s): "<body>3,1,10,100,2,128,Song,
        // Live</body>" becomes "3,1,10,100,2,128,Song, Live".
        String text = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps any commas in the song title, so the example above gives the title
        // "Song, Live".
        String[] fields = text.split(",", 7);
        // Fewer than seven fields means the page is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new FetchResult(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count rejects the whole line rather than using partial values.
            return null;
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (callback == null) {
            return;
        }
        // The error is reported first, so the callback knows the result that follows is the empty
        // placeholder.
        if (errorCode != 0) {
            callback.onFetchError(url, errorCode);
        }
        // Always called, with FetchResult.empty() after a failure, so callers can finish their
        // work in one place.
        callback.onFetchComplete(result);
    }
}
