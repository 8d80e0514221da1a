/*
 * doInBackground deletes the paths on a worker thread and returns whether every one is gone.
 * onPostExecute then passes that result to the callback on the main thread.
 */
package com.ixlerel.dev17601.app613926;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread. A file that is
 * already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A call with no paths counts as failure, because success starts false and the loop never
        // runs.
        boolean success = paths.length > 0;
        for (String path : paths) {
            // A null or empty path marks failure, but the loop goes on deleting the remaining
            // paths.
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            File file = new File(path);
            // delete() returns false for a file that was never there; checking exists() afterwards
            // lets that count as deleted, while a file still present is a failure.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
