/*
 * doInBackground reads the tags of the first descriptor through StreamInfoTask.readTags, and
 * onPostExecute hands that result to the callback.
 */
package com.mivorio.dev891087.app1017944;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the embedded tags of a bundled asset through MediaMetadataRetriever. */
class AssetInfoTask extends ResolveTask<AssetFileDescriptor, SourceResult> {
    private final SourceCallback callback;

    AssetInfoTask(SourceCallback callback) {
        this.callback = callback;
    }

    @Override
    protected SourceResult doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover a slice of a
            // larger file rather than a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open gives an empty result, not a failure.
            return SourceResult.empty();
        } finally {
            // The task owns the descriptor: it is closed here whether or not tags were read.
            StreamInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(SourceResult result) {
        if (callback != null) {
            callback.onSourceResult(result);
        }
    }
}
