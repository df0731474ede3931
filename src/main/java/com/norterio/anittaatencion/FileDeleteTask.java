/*
 * Deletes the one path passed to execute() on AsyncTask's background thread and hands
 * File.delete()'s result to an optional listener on the UI thread.
 */
package com.norterio.anittaatencion;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false covers a missing file as well as a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onDeleted(success);
    }
}
