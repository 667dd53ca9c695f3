package com.galvolix.kumpulanlaguminang;

import android.os.Environment;

/**
 * When the audio cache may write files.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * The cache lives on external storage, so it needs that storage mounted for writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
