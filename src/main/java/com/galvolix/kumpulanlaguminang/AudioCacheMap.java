package com.galvolix.kumpulanlaguminang;

// SKELETON: signatures only; the cache helper fills it in.
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    public void merge(final AudioCacheMap other) { }
    public boolean isTracked(final String key) { return false; }
    public boolean isCached(final String key) { return false; }
    public CacheItem getItem(final String key) { return null; }
    public CacheItem.CacheState getStatus(final String key) { return null; }
    public String getDirectory() { return null; }
    public String getFilePath(final String key) { return null; }
    public String getTempPath(final String key) { return null; }
    public String newFilePath(final String key) { return null; }
    public void setPath(final String key, final String path) { }
    public void setCached(final String key, final boolean cached) { }
    public void setStatus(final String key, final CacheItem.CacheState status) { }
    public void setProgress(final String key, final int progress) { }
    public void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheState status) { }
}
