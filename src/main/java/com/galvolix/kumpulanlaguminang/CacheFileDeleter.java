package com.galvolix.kumpulanlaguminang;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback, on the main
 * thread, whether all of them were deleted.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public CacheFileDeleter(final DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {

        boolean ok = true;

        for (final String path : paths) {

            if (!new File(path).delete()) {

                ok = false;
            }
        }

        return ok;
    }

    @Override
    protected void onPostExecute(final Boolean ok) {

        if (callback != null) {

            callback.onComplete(ok);
        }
    }
}
