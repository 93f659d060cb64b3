/*
 * Runs MediaMetadataRetriever off the main thread on one path or URL, passed as params[0]. It
 * turns the four tags into a SourceResult and hands that to the callback in onPostExecute.
 * readTags and release are static and package-visible, and they work with any retriever.
 */
package com.mivorio.dev891087.app1017944;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags (title, artist, album, year) of a file or a network source through
 * MediaMetadataRetriever.
 */
class StreamInfoTask extends ResolveTask<String, SourceResult> {
    private final SourceCallback callback;

    StreamInfoTask(SourceCallback callback) {
        this.callback = callback;
    }

    @Override
    protected SourceResult doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network sources use the overload that takes a header map, empty here. Plain paths
            // use the single-argument form.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return SourceResult.empty();
        } finally {
            // This runs on every path, including the normal return from readTags, so the retriever
            // is always released.
            release(retriever);
        }
    }

    static SourceResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // When all four tags are missing, the shared empty result is returned. Any one present
        // builds a new result; for example, only a title gives (title, "", "", "").
        if (title == null && artist == null && album == null && year == null) {
            return SourceResult.empty();
        }
        return new SourceResult(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        // Exceptions from release are swallowed, so cleanup in the finally block cannot replace
        // the result already being returned.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPostExecute(SourceResult result) {
        // A null callback simply drops the result.
        if (callback != null) {
            callback.onSourceResult(result);
        }
    }
}
