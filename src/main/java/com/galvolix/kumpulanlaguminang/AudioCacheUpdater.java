package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: a helper fills it in.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(final Intent intent) { }
}
