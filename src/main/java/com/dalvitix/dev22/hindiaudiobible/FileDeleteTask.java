/*
 * Runs deletions as an AsyncTask: doInBackground removes each path on a worker thread, and
 * onPostExecute passes the combined result to the listener, which may be null.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when delete succeeds or the file was already absent. One file
            // that stays makes the whole result false, and the remaining paths are still tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
