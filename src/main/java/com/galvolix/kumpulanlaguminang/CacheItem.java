package com.galvolix.kumpulanlaguminang;

/**
 * One entry of an AudioCacheMap: where a track's file lies in the cache folder, whether that file
 * is complete, the entry's state and the track's saved progress.
 */
public class CacheItem {

    /**
     * Where an entry stands: its download (QUEUED to ERROR), back at rest (READY), or its
     * playback (PLAYING to STOPPED). NONE is an entry with nothing under way.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * The cached file's name in the cache folder, or its full path when it lies elsewhere; null
     * before a path is set.
     */
    public String fileName;

    /**
     * True once the file has been downloaded completely.
     */
    public boolean cached;

    public CacheState status = CacheState.NONE;

    public int progress;

    /**
     * A new item that stands for an untracked key.
     */
    static CacheItem empty() {

        return new CacheItem();
    }

    /**
     * A copy, so a caller on another thread reads values that do not change under it.
     */
    CacheItem copy() {

        final CacheItem item = new CacheItem();

        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;

        return item;
    }
}
