package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: a helper fills it in.
public class FileDownloader extends IntentService {
    public FileDownloader() { super("FileDownloader"); }

    @Override
    protected void onHandleIntent(final Intent intent) { }
}
