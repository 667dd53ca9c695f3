package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the one in use. SET_DOWNLOADED marks KEY
 * downloaded and cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in its file, else a new one), registers that map and writes it to its file. Started as a
 * foreground service. Broadcasts SAVED, ERROR or CANCELLED carrying the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.kumpulanlaguminang.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.kumpulanlaguminang.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.kumpulanlaguminang.extra.KEY";
    private static final String EXTRA_PATH = "com.example.kumpulanlaguminang.extra.PATH";

    /**
     * Its own id, so ending this notification leaves the others alone.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set when the service is destroyed; an update not yet written then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    /**
     * Each start was made by startForegroundService, so each goes to the foreground at once.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {

            stopForeground(true);

            return;
        }

        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

        final String key = intent.getStringExtra(EXTRA_KEY);

        final String path = intent.getStringExtra(EXTRA_PATH);

        String result;

        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0

                || path == null || path.length() == 0) {

            result = "ERROR";

        } else {

            try {

                final File file = getFileStreamPath(fileName);

                AudioCacheMap map = AudioCacheService.getCache(fileName);

                if (map == null) {

                    try {

                        map = AudioCacheMap.readFrom(file, AudioCacheService.getMaxSize());

                    } catch (final FileNotFoundException e) {

                        map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                    }
                }

                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                AudioCacheService.registerCache(fileName, map);

                if (cancelled) {

                    result = "CANCELLED";

                } else {

                    map.writeTo(file);

                    result = "SAVED";
                }

            } catch (final IOException e) {

                result = "ERROR";
            }
        }

        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        stopForeground(true);
    }

    @Override
    public void onDestroy() {

        cancelled = true;

        super.onDestroy();
    }
}
