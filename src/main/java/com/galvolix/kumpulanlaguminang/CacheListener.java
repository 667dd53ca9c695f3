package com.galvolix.kumpulanlaguminang;

/**
 * Something that follows the audio cache.
 */
public interface CacheListener {
    /**
     * Told of each status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
