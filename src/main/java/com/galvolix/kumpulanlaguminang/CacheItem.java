package com.galvolix.kumpulanlaguminang;

// SKELETON: the cache helper fills it in.
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public String fileName;
    public boolean cached;
    public CacheState status = CacheState.NONE;

    static CacheItem empty() { return new CacheItem(); }
}
