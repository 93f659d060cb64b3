/*
 * Gives the background lookup tasks their shared HTTP connection setup. Subclasses choose the
 * parameter and result types and do their work in AsyncTask's background and main-thread methods.
 */
package com.mivorio.dev891087.app1017944;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the background lookups about a track (stream status, in-stream title, embedded tags).
 * Results are delivered on the main thread through each task's callback.
 */
abstract class ResolveTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Opens an HTTP connection with the given connect and read timeout. The user agent is a
     * browser's, since stream servers answer other clients with the audio itself.
     */
    static HttpURLConnection openConnection(String url, int timeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();

        // This rejects schemes whose connection is not HTTP, such as file:, before any timeout or
        // header is set. An https URL passes because its connection subclasses HttpURLConnection.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }

        // One value bounds both connecting and each single read, so a stalled server holds the
        // task for at most timeoutMs per read.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return (HttpURLConnection) connection;
    }
}
