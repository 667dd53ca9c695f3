package com.galvolix.kumpulanlaguminang;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: each key (a track's uri) maps to a CacheItem. It holds at
 * most maxSize entries; past that, the least recently used entry is dropped and its file deleted.
 * Status changes go to statusListener and deletions to deleteListener, both called on the thread
 * that made the change. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file of an entry it dropped.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /**
     * A shared map that keeps nothing: its capacity is zero.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;

    public CacheListener.StatusListener statusListener;

    private final int maxSize;

    /**
     * In access order, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {

        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one; where both track a key, the other's entry
     * wins.
     */
    public void merge(final AudioCacheMap other) {

        if (other == null || other == this) {

            return;
        }

        final Map<String, CacheItem> entries = other.copyItems();

        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

        synchronized (this) {

            for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {

                items.put(entry.getKey(), entry.getValue());
            }

            trim(dropped);
        }

        deleteFiles(dropped);
    }

    public synchronized boolean isTracked(final String key) {

        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {

        final CacheItem item = items.get(key);

        return item != null && item.cached;
    }

    /**
     * A copy of the key's entry, or an empty item for an untracked key.
     */
    public synchronized CacheItem getItem(final String key) {

        final CacheItem item = items.get(key);

        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * NONE for an untracked key.
     */
    public synchronized CacheItem.CacheState getStatus(final String key) {

        final CacheItem item = items.get(key);

        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * The cache folder: the app's files folder on external storage.
     */
    public String getDirectory() {

        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.galvolix.kumpulanlaguminang/files/audio_cache";
    }

    /**
     * The path of a tracked key's file ("" while it has none). Any other name is taken as a file
     * name in the cache folder, so an item's fileName resolves to its file too.
     */
    public String getFilePath(final String key) {

        final String name;

        synchronized (this) {

            final CacheItem item = items.get(key);

            name = item != null ? item.fileName : key;
        }

        return name != null && name.length() > 0 ? resolve(name) : "";
    }

    /**
     * Where FileDownloader writes the key's file until it is complete; "" while it has no path.
     */
    public String getTempPath(final String key) {

        final String path = getFilePath(key);

        return path.length() > 0 ? FileDownloader.getTempPath(path) : "";
    }

    /**
     * A path in the cache folder that no file and no other entry uses yet, named after the key's
     * hash with the extension of the uri's file name.
     */
    public String newFilePath(final String key) {

        String name = key;

        final int queryStart = name.indexOf('?');

        if (queryStart >= 0) {

            name = name.substring(0, queryStart);
        }

        final int fragmentStart = name.indexOf('#');

        if (fragmentStart >= 0) {

            name = name.substring(0, fragmentStart);
        }

        name = name.substring(name.lastIndexOf('/') + 1);

        final int dot = name.lastIndexOf('.');

        String extension = dot >= 0 ? name.substring(dot) : "";

        if (!extension.matches("\\.[A-Za-z0-9]{1,8}")) {

            extension = "";
        }

        final String directory = getDirectory();

        final String base = Integer.toHexString(key.hashCode());

        String fileName = base + extension;

        for (int count = 1; new File(directory, fileName).exists() || isUsedByOther(key, fileName); count++) {

            fileName = base + "-" + count + extension;
        }

        return directory + "/" + fileName;
    }

    /**
     * Stores the path, as a name when it lies in the cache folder; the key is tracked from then
     * on.
     */
    public void setPath(final String key, final String path) {

        if (key == null || key.length() == 0) {

            return;
        }

        final String prefix = getDirectory() + "/";

        final String fileName = path != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;

        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

        synchronized (this) {

            obtain(key, dropped).fileName = fileName;
        }

        deleteFiles(dropped);
    }

    /**
     * A change of the flag is told to statusListener with the entry's status.
     */
    public void setCached(final String key, final boolean cached) {

        if (key == null || key.length() == 0) {

            return;
        }

        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

        final boolean changed;

        final CacheItem.CacheState status;

        synchronized (this) {

            final CacheItem item = obtain(key, dropped);

            changed = item.cached != cached;
            item.cached = cached;
            status = item.status;
        }

        deleteFiles(dropped);

        if (changed) {

            notifyStatus(key, status);
        }
    }

    public void setStatus(final String key, final CacheItem.CacheState status) {

        change(key, null, status);
    }

    /**
     * Progress is no status, so statusListener is not told.
     */
    public void setProgress(final String key, final int progress) {

        change(key, progress, null);
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheState status) {

        change(key, progress, status);
    }

    /**
     * Sets the progress and the status that are given (null leaves one as it is) on the key's
     * entry, which is tracked from then on; a change of status is told to statusListener.
     */
    private void change(final String key, final Integer progress, final CacheItem.CacheState status) {

        if (key == null || key.length() == 0) {

            return;
        }

        final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

        final boolean changed;

        synchronized (this) {

            final CacheItem item = obtain(key, dropped);

            if (progress != null) {

                item.progress = progress;
            }

            changed = status != null && item.status != status;

            if (status != null) {

                item.status = status;
            }
        }

        deleteFiles(dropped);

        if (changed) {

            notifyStatus(key, status);
        }
    }

    /**
     * Reads a map written by writeTo.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or holds no cache map
     */
    static AudioCacheMap readFrom(final File file, final int maxSize) throws IOException {

        if (!file.isFile()) {

            throw new FileNotFoundException(file.getPath());
        }

        final StringBuilder text = new StringBuilder();

        final byte[] buffer = new byte[8192];

        try (InputStream in = new FileInputStream(file)) {

            int count;

            while ((count = in.read(buffer)) != -1) {

                text.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
            }
        }

        try {

            final JSONArray entries = new JSONObject(text.toString()).getJSONArray("items");

            final AudioCacheMap map = new AudioCacheMap(maxSize, null);

            for (int index = 0; index < entries.length(); index++) {

                final JSONObject entry = entries.getJSONObject(index);

                final CacheItem item = new CacheItem();

                item.fileName = entry.optString("fileName", null);
                item.cached = entry.optBoolean("cached");
                item.status = CacheItem.CacheState.valueOf(entry.optString("status", CacheItem.CacheState.NONE.name()));
                item.progress = entry.optInt("progress");

                map.items.put(entry.getString("key"), item);
            }

            final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

            map.trim(dropped);
            map.deleteFiles(dropped);

            return map;

        } catch (final JSONException | IllegalArgumentException e) {

            throw new IOException("Not a cache map: " + file, e);
        }
    }

    /**
     * Writes the entries as JSON, least recently used first, through a temporary file so a
     * failed write leaves the old file.
     */
    synchronized void writeTo(final File file) throws IOException {

        final JSONObject json = new JSONObject();

        try {

            final JSONArray entries = new JSONArray();

            for (final Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {

                final CacheItem item = entry.getValue();

                final JSONObject object = new JSONObject();

                object.put("key", entry.getKey());
                object.put("fileName", item.fileName);
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                object.put("progress", item.progress);

                entries.put(object);
            }

            json.put("items", entries);

        } catch (final JSONException e) {

            throw new IOException("Cache map cannot be written", e);
        }

        // A file of its own, so two services writing the same cache file at once do not mix.
        final File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());

        try (OutputStream out = new FileOutputStream(temp)) {

            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        if (!temp.renameTo(file)) {

            temp.delete();

            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Copies of all entries, least recently used first, without changing their order.
     */
    private synchronized Map<String, CacheItem> copyItems() {

        final Map<String, CacheItem> copies = new LinkedHashMap<>();

        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {

            copies.put(entry.getKey(), entry.getValue().copy());
        }

        return copies;
    }

    /**
     * The key's entry, created when missing. Must be called holding the lock; entries dropped to
     * make room are added to dropped.
     */
    private CacheItem obtain(final String key, final List<Map.Entry<String, CacheItem>> dropped) {

        CacheItem item = items.get(key);

        if (item == null) {

            item = new CacheItem();

            items.put(key, item);

            trim(dropped);
        }

        return item;
    }

    /**
     * Must be called holding the lock.
     */
    private void trim(final List<Map.Entry<String, CacheItem>> dropped) {

        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

        while (items.size() > Math.max(maxSize, 0) && iterator.hasNext()) {

            final Map.Entry<String, CacheItem> eldest = iterator.next();

            dropped.add(new AbstractMap.SimpleEntry<>(eldest.getKey(), eldest.getValue()));

            iterator.remove();
        }
    }

    private synchronized boolean isUsedByOther(final String key, final String fileName) {

        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {

            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the files of dropped entries that have one, telling deleteListener of each.
     */
    private void deleteFiles(final List<Map.Entry<String, CacheItem>> dropped) {

        for (final Map.Entry<String, CacheItem> entry : dropped) {

            final String fileName = entry.getValue().fileName;

            if (fileName != null && fileName.length() > 0) {

                final String path = resolve(fileName);

                final File file = new File(path);

                if (file.exists()) {

                    final boolean ok = file.delete();

                    final DeleteListener listener = deleteListener;

                    if (listener != null) {

                        listener.onFileDeleted(entry.getKey(), path, ok);
                    }
                }
            }
        }
    }

    /**
     * A full path stays as it is; a name is taken to be in the cache folder.
     */
    private String resolve(final String fileName) {

        return new File(fileName).isAbsolute() ? fileName : getDirectory() + "/" + fileName;
    }

    private void notifyStatus(final String key, final CacheItem.CacheState status) {

        final CacheListener.StatusListener listener = statusListener;

        if (listener != null) {

            listener.onStatusChanged(key, status);
        }
    }
}
