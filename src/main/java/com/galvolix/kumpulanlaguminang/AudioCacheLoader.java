package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder into a new map and registers it
 * with AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
 * each with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME = "com.example.kumpulanlaguminang.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.kumpulanlaguminang.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed; a load still running then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {

            return;
        }

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        String result;

        if (fileName == null || fileName.length() == 0) {

            result = "ERROR";

        } else {

            try {

                final AudioCacheMap map = AudioCacheMap.readFrom(
                        getFileStreamPath(fileName), AudioCacheService.getMaxSize());

                if (cancelled) {

                    result = "CANCELLED";

                } else {

                    AudioCacheService.registerCache(fileName, map);

                    result = "LOADED";
                }

            } catch (final FileNotFoundException e) {

                result = "FILE_NOT_FOUND";

            } catch (final IOException e) {

                result = "ERROR";
            }
        }

        final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {

        cancelled = true;

        super.onDestroy();
    }
}
