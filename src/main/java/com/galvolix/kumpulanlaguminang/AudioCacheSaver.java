package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * folder. Started as a foreground service, it shows a small notification while it works.
 * Broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME = "com.example.kumpulanlaguminang.extra.FILENAME";

    /**
     * Its own id, so ending this notification leaves the download notification alone.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set when the service is destroyed; a save not yet written then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache file services, on AudioCacheService's "audio_cache"
     * channel.
     */
    static Notification newNotification(final Context context) {

        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Each start was made by startForegroundService, so each goes to the foreground at once.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        startForeground(NOTIFICATION_ID, newNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {

            return;
        }

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        final AudioCacheMap map = AudioCacheService.getCache(fileName);

        String result;

        if (map == null) {

            result = "ERROR";

        } else if (cancelled) {

            result = "CANCELLED";

        } else {

            try {

                map.writeTo(getFileStreamPath(fileName));

                result = "SAVED";

            } catch (final IOException e) {

                result = "ERROR";
            }
        }

        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        stopForeground(true);
    }

    @Override
    public void onDestroy() {

        cancelled = true;

        super.onDestroy();
    }
}
