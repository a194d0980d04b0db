/*
 * Deletes the given files off the main thread and then tells the callback, on the main thread,
 * whether every deletion succeeded.
 */
package com.sylarel.tickingclocksounds;

import android.os.AsyncTask;

import java.io.File;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so each path is still tried after a failure; an empty
            // list of paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
