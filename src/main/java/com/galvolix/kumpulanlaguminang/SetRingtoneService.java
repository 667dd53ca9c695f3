package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: a helper fills it in.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(final Intent intent) { }
}
