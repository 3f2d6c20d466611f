/*
 * Subclasses supply doInBackground. AsyncTask calls onPostExecute on the main thread and skips it
 * once the task is cancelled, so a stale result never reaches the listener.
 */
package com.za2;

import android.os.AsyncTask;

/**
 * Loads information about a track off the main thread and hands the result, or null, to its
 * listener unless the task was cancelled.
 */
public abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, Object> {
    public interface InfoCompleteListener {
        void complete(Object info);
    }

    private final InfoCompleteListener listener;

    protected InfoLoadTask(InfoCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.complete(info);
    }
}
