/*
 * Deletes the file at the first given path off the main thread, then hands the boolean result of
 * File.delete to the callback on the main thread.
 */
package com.dalnolix.marshmellonewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and reports the outcome on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // Gives false when the file is missing or cannot be removed; any paths after the first are
        // ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {

        callback.onResult(deleted);
    }
}
