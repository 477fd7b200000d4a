/*
 * Deletes one file on a background thread and passes the result to a callback on the main thread.
 */
package com.obrerix.dubapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete() returns false both when the file is absent
        // and when deletion fails.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask runs this on the main thread, so the callback may touch views directly.
        callback.onComplete(result);
    }
}
