/*
 * Deletes files on a worker thread and reports one combined flag to the callback on the main
 * thread.
 */
package com.mivorio.dev891087.app1017944;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread; the callback gets, on the main thread,
 * whether every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Stays true for an empty list of paths.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, so deleting the same episode twice still
            // reports success.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is optional; without one the files are still deleted.
        if (callback != null)
            callback.onResult(success);
    }
}
