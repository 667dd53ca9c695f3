package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: a helper fills it in.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(final Intent intent) { }
}
