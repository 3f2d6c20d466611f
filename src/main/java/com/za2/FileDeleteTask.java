/*
 * Only the first path passed to execute is used, and the listener gets the result on the main
 * thread.
 */
package com.za2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success when the file was deleted or was already absent.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
