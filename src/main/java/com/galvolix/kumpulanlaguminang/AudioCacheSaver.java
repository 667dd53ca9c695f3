package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: a helper fills it in.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    protected void onHandleIntent(final Intent intent) { }
}
