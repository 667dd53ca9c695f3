package com.galvolix.kumpulanlaguminang;

import android.os.AsyncTask;

// SKELETON: the cache helper fills it in.
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    public CacheFileDeleter(final DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(final String... paths) { return false; }
}
