package com.mivorio.dev453956.app910069;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it. A file that is already gone
 * counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // &= keeps deleting the remaining paths after a failure, and one failed delete makes
            // the whole result false.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the files are deleted all the same.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
