/*
 * Runs the deletes on the AsyncTask background thread, then onPostExecute passes the combined
 * result to the callback on the main thread.
 */
package com.sellevel.lagufelix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute() in the background and hands the result to its callback on
 * the main thread: success only when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than &&, so every path is still tried after a failure: for paths a, b, c
            // with b missing, the results true, false, true end as false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }
}
