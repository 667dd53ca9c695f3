/*
 * Keeps a map of cached audio downloads for one named cache file at a time (currentCache, under
 * currentFileName), and saves and restores it through other services. Work leaves this service as
 * started services: FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Results come back as local broadcasts to four inner receivers, which onCreate registers. The
 * receivers update the map and send AudioCache broadcasts to the app. A static registry holds maps
 * by file name, and a map is registered there before each save. savingFileName and loadingFileName
 * allow only one save and one load for a given name at once. activeDownloads and pendingDownloads
 * decide when changes are saved and when the foreground notification ends.
 */
package com.galvolix.kumpulanlaguminang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Static, so it outlives any single service instance. It stays null until the first
     * registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Sets the flag "notfound_<fileName>" in the private "AudioCacheService" preferences, written
     * asynchronously by apply(). mergeAndDelete reads this flag to skip files that were already
     * merged or that the loader could not find. A null or empty name writes nothing.
     */
    private static void markNotFound(final Context context, final String fileName) {

        if (fileName != null && fileName.length() > 0) {

            final SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {

                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the flag was never written for this name.
     */
    private static boolean isNotFound(final Context context, final String fileName) {

        boolean notFound = false;

        if (fileName != null && fileName.length() > 0) {

            final SharedPreferences prefs = context
                    .getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {

                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates, in onCreate and in
     * setCurrentCache.
     */
    static int getMaxSize() {

        return 1024;
    }

    /**
     * A non-null cache adds or replaces the entry for fileName, and a null cache removes it. For
     * example, registerCache("a", null) after registerCache("a", m) leaves getCache("a") returning
     * null. A null or empty name changes nothing.
     */
    public static void registerCache(
            final String fileName, final AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {

            // The map is created on the first registration and is never set back to null here.
            if (cacheRegistry == null) {

                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {

                if (cache != null) {

                    cacheRegistry.put(fileName, cache);

                } else {

                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or while no registry exists yet.
     */
    public static AudioCacheMap getCache(final String fileName) {

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {

            return cacheRegistry.get(fileName);
        }

        return null;
    }

    /**
     * Every query, download and status change goes to this map. setCurrentCache or a merge-mode
     * LOADED replaces it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache;

    /**
     * Empty until setAudioFile picks a file. Downloads are tagged with this name, which the
     * receivers compare to tell their own events apart.
     */
    private String currentFileName = "";

    /**
     * Name of the save in flight, or empty. startSaving refuses a second save with the same name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;

    /**
     * Name of the load in flight, or empty. loadFile skips a repeat request for this name. The
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR events are handled only for this name.
     */
    private String loadingFileName;

    /**
     * When a save result arrives, a non-empty name here is loaded and then cleared. loadFile also
     * clears it when asked to load the same name directly.
     */
    private String queuedFileName = "";

    /**
     * Keys whose download this service started or saw reported as DOWNLOADING. Each removal that
     * empties the set puts it back to null, so isPending can stop at the null check.
     */
    private Set<String> pendingDownloads;

    /**
     * hasChanges compares these two times. A status change or a load moves lastChangeTime, and
     * only a successful save moves lastSaveTime, to the time that save started.
     */
    private long lastChangeTime;

    /**
     * Starts at 0, so any change after the service is created counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * When the save in progress started, so a change made while it runs is saved again.
     */
    private long saveStartTime;

    /**
     * Taken in onCreate; PROGRESS events use it to update the download notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each progress update edits the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Goes up by one in download() for each download it starts. It goes down on
     * each terminal event for a key that is pending or belongs to the current file. At zero,
     * changes are saved and foreground state ends.
     */
    private int activeDownloads;

    /**
     * Handles FileDownloader events. DOWNLOADING and PROGRESS affect the current map only.
     * DOWNLOADED, CANCELLED and ERROR also settle the pending set and the active-download counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action
                    = intent.getAction();

            final String audioCacheFileName

                    = intent.getStringExtra("com.example.kumpulanlaguminang.extra.AUDIO_CACHE_FILENAME");

            // Whether the download belongs to the cache file currently in use.
            final boolean isTarget
                    = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // Recording the key as pending here lets the later terminal event decrement
            // activeDownloads, even for a download that another caller started.
            if ("com.example.kumpulanlaguminang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

                // An event is accepted when it was tagged with the current file, or when the key
                // already exists in the current map under another file's tag.
                if (key != null && key.length() > 0

                        && (isTarget || currentCache.isTracked(key))) {

                    final String path
                            = intent.getStringExtra("com.example.kumpulanlaguminang.extra.TO_PATH");

                    // The status change fires cacheListener, which moves lastChangeTime and sends
                    // a STATUS_CHANGE broadcast.
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    markPending(key);

                    broadcastDownloading(key, path);
                }
            }

            if ("com.example.kumpulanlaguminang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (isTarget || currentCache.isTracked(key)) {

                        final String path
                                = intent.getStringExtra("com.example.kumpulanlaguminang.extra.TO_PATH");

                        // The cached flag is set before the status changes, so a STATUS_CHANGE
                        // listener already sees the item as cached.
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent travelled through the downloader's intent. If it has
                        // been cancelled, autoplay is skipped without error.
                        if (intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY", false)) {

                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();

                                } catch (final PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Decided before the key is removed, because isPending would be false
                        // afterwards.
                        final boolean decrementPending = isTarget || isPending(key);

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the count reaches zero, unsaved changes are saved and the
                        // foreground notification is removed (stopForeground(true)). The count is
                        // clamped at zero so extra terminal events cannot drive it negative.
                        if (decrementPending) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service.
                    if (!isTarget) {

                        final String toPath = intent.getStringExtra("com.example.kumpulanlaguminang.extra.TO_PATH");

                        if (audioCacheFileName != null && audioCacheFileName.length() > 0

                                && key != null && key.length() > 0

                                && toPath != null && toPath.length() > 0) {

                            // The updater gets all of the downloader's extras, plus the cache file
                            // name, key and path under its own extra names. It is started as a
                            // foreground service, as needed on Android 8.0 and later for a start
                            // from the background.
                            final Intent startServiceIntent = new Intent(
                                    "com.example.kumpulanlaguminang.AudioCacheUpdater.action.SET_DOWNLOADED",

                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {

                                startServiceIntent.putExtras(intent.getExtras());
                            }

                            startServiceIntent.putExtra("com.example.kumpulanlaguminang.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            startServiceIntent.putExtra("com.example.kumpulanlaguminang.extra.KEY", key);
                            startServiceIntent.putExtra("com.example.kumpulanlaguminang.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, startServiceIntent);
                        }
                    }
                }
            }

            // Shows the file name and byte progress of the download in the shared notification.
            if ("com.example.kumpulanlaguminang.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

                if (key != null && key.length() > 0

                        && (isTarget || currentCache.isTracked(key))) {

                    final long progressBytes
                            = intent.getLongExtra("com.example.kumpulanlaguminang.extra.PROGRESS_BYTES", 0L);

                    final long totalBytes
                            = intent.getLongExtra("com.example.kumpulanlaguminang.extra.TOTAL_BYTES", 0L);

                    final String path = intent.getStringExtra("com.example.kumpulanlaguminang.extra.TO_PATH");

                    String name = "";

                    if (path != null) {

                        // Takes the text after the last '/', or after the last '\\' if there is no
                        // '/'. For example, "/music/song.mp3" gives "song.mp3", and
                        // "dir\\tune.mp3" gives "tune.mp3". A path with neither separator is shown
                        // whole.
                        int lastSlash = path.lastIndexOf('/');

                        if (lastSlash < 0) {

                            lastSlash = path.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0) {

                            name = path.substring(lastSlash + 1);

                        } else {

                            name = path;
                        }
                    }

                    // The long byte counts are narrowed to int for setProgress. When the extras
                    // are missing, both are 0.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Setting the status needs the key to be tracked, while the counter step needs it to
            // be pending or tagged with the current file. A cancel can meet one condition without
            // the other.
            if ("com.example.kumpulanlaguminang.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (isTarget || currentCache.isTracked(key)) {

                        // Status CANCELLED fires cacheListener, so the cancel itself counts as an
                        // unsaved change.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }

                    if (isTarget || isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Like CANCELLED, but it also tells the app. A non-empty downloader message is
            // forwarded; otherwise broadcastError sends none.
            if ("com.example.kumpulanlaguminang.FileDownloader.broadcast.ERROR".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (isTarget || currentCache.isTracked(key)) {

                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.example.kumpulanlaguminang.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            // The error message is passed on in the FILE extra.
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.example.kumpulanlaguminang.extra.FILE", errorMessage);

                            localBroadcastManager.sendBroadcast(errorIntent);

                        } else {

                            broadcastError();
                        }
                    }

                    // This counter step mirrors CANCELLED, so a failed download also frees the
                    // foreground notification once nothing else is active.
                    if (isTarget || isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results from AudioCacheSaver for the name in savingFileName. Each outcome clears
     * savingFileName and then starts any queued load, so the load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action
                    = intent.getAction();

            if ("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save's start time is used, not the time now. For example, a save starts
                    // at 1000, a status change comes at 1500, and SAVED arrives at 2000.
                    // lastSaveTime becomes 1000 < 1500, so hasChanges stays true and the change is
                    // saved again later.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // lastSaveTime does not move, so everything that was unsaved stays unsaved.
            if ("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // A save failure is reported only as a generic error, with no file name.
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds another file's map
     * into the current one. A plain LOADED installs the loaded map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action
                    = intent.getAction();

            if ("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                // Merge requests come from mergeAndDelete and never set loadingFileName, so this
                // branch does not check it.
                if (fileName != null && fileName.length() > 0) {

                    final boolean mergeAndDelete
                            = intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean done = false;

                        // A merge of the current file into itself is skipped; the outer check
                        // already rules out an empty name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // The map for the merged file is looked up in the registry under its
                            // name. If nothing is registered, nothing happens and LOADED is not
                            // broadcast.
                            final AudioCacheMap mapToMerge = getCache(fileName);

                            if (mapToMerge != null) {

                                // The listeners are moved onto the map that is about to become
                                // current, so its deletions and status changes reach this service.
                                mapToMerge.deleteListener = deleteListener;
                                mapToMerge.statusListener = cacheListener;

                                // merge is called on the loaded map with the current map as
                                // argument, and the loaded map then becomes current. Skipped when
                                // both are the same object or there is no current map.
                                if (mapToMerge != currentCache && currentCache != null) {

                                    mapToMerge.merge(currentCache);
                                }

                                currentCache = mapToMerge;

                                // Registered under the current file's name, so
                                // getCache(currentFileName) and later saves use the merged map.
                                registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File fileToDelete = getFileStreamPath(fileName);

                                final String fileToDeletePath = fileToDelete.getAbsolutePath();

                                if (fileToDelete.exists()) {

                                    // Deletion runs through CacheFileDeleter.execute; its outcome
                                    // is not handled.
                                    final CacheFileDeleter fileDeleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean ok) {
                                            // The outcome of deleting the merged file is not reported.
                                        }
                                    });

                                    fileDeleter.execute(fileToDeletePath);
                                }

                                // Flagged so later mergeAndDelete calls for this name do nothing.
                                // Its registry entry is dropped too.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {

                                    if (cacheRegistry != null) {

                                        cacheRegistry.remove(fileName);
                                    }
                                }

                                done = true;
                            }
                        }

                        // The merged map counts as changed, so the next saveIfChanged writes it
                        // under the current file name.
                        if (done) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }

                    } else {

                        // The result is ignored unless the name is still the current file, because
                        // the user may have switched files while it loaded.
                        if (fileName.equals(currentFileName)) {

                            // replaceMap is true, so if the registry now holds a different map for
                            // this name, the previous current map is merged into it before it
                            // becomes current.
                            setCurrentCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {

                                queuedFileName = "";
                            }

                            // The load counts as a change, so the next saveIfChanged writes the
                            // map back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // In merge mode the file is flagged as not found, so mergeAndDelete will not ask for
            // it again. The loader state is left alone because merge loads never set
            // loadingFileName.
            if ("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                final boolean mergeAndDelete
                        = intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, fileName);

                } else {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Merge-mode errors are dropped, and the not-found flag is not set, so a later
            // mergeAndDelete may retry that file.
            if ("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String fileName
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

                final boolean mergeAndDelete
                        = intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete) {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file's
     * tag. The app is told the key is downloaded in either case. The counter moves only for keys
     * this service has as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action
                    = intent.getAction();

            if ("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path
                            = intent.getStringExtra("com.example.kumpulanlaguminang.extra.PATH");

                    // Autoplay is fired here for downloads the updater records, since the
                    // downloader receiver skips it for keys not tracked in the current map.
                    if (intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY", false)) {

                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {

                                autoplayIntent.send();

                            } catch (final PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {

                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancel or error from the updater only settles the pending set and the counter;
            // there is nothing to tell the app.
            if ("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key
                        = intent.getStringExtra("com.example.kumpulanlaguminang.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. The broadcast helpers below and the receiver registration depend on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager with
     * CATEGORY_DEFAULT, matching the category the filters in onCreate require. FROM_URI carries
     * the key and TO_PATH carries the cached file path.
     */
    private void broadcastAlreadyInCache(

            final String key, final String path) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);
        intent.putExtra("com.example.kumpulanlaguminang.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(

            final String key, final String path) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);
        intent.putExtra("com.example.kumpulanlaguminang.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(

            final String key, final String path) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);
        intent.putExtra("com.example.kumpulanlaguminang.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(

            final String key, final String path) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);
        intent.putExtra("com.example.kumpulanlaguminang.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with no message and no file name in its FILE extra.
     */
    final void broadcastError() {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE. The downloader-error path instead puts
     * the message itself in FILE.
     */
    final void broadcastErrorMessage(

            final String key, final String errorMessage) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.kumpulanlaguminang.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, which a receiver can turn back with CacheState.valueOf.
     */
    private void broadcastStatusChange(final String key, final CacheItem.CacheState status) {

        final Intent intent = new Intent();

        intent.setAction("com.example.kumpulanlaguminang.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.kumpulanlaguminang.extra.STATUS", status.name());
        intent.putExtra("com.example.kumpulanlaguminang.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service makes current. It turns the map's own file deletions into
     * DELETED broadcasts, or into a localized error that names the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(
                final String key, final String path, final boolean ok) {

            if (ok) {

                broadcastDeleted(key, path);

            } else {

                final String errorMessage
                        = getString(R.string.unable_to_delete_file, path);

                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * With no registered map for the name, an empty map is created, registered and given a load
     * request, and replaceMap has no effect. With a registered map, the listeners are reattached,
     * and replaceMap merges the previous current map into it unless they are the same object. In
     * both cases the result becomes current under fileName.
     */
    private void setCurrentCache(
            final String fileName, final boolean replaceMap) {

        AudioCacheMap cacheToUse
                = getCache(fileName);

        if (cacheToUse == null) {

            cacheToUse = new AudioCacheMap(getMaxSize(), deleteListener);

            cacheToUse.statusListener = cacheListener;

            // Registered before the load starts, so a later getCache for this name finds the same
            // map.
            registerCache(fileName, cacheToUse);

            loadFile(fileName);

        } else {

            cacheToUse.deleteListener = deleteListener;
            cacheToUse.statusListener = cacheListener;

            if (replaceMap) {

                if (cacheToUse != currentCache) {

                    if (currentCache != null) {

                        cacheToUse.merge(currentCache);
                    }
                }
            }
        }

        currentCache = cacheToUse;

        currentFileName = fileName;
    }

    private void saveCache(final String fileName) {

        startSaving(fileName, currentCache);
    }

    /**
     * Registers first, so the saver finds the registry entry for the current name pointing at the
     * live map.
     */
    private void saveCurrentCache() {

        registerCache(currentFileName, currentCache);

        saveCache(currentFileName);
    }

    /**
     * Ignores a null or empty name, and any repeat request for a load that is still running.
     * Starting a load for the queued name clears the queue.
     */
    final void loadFile(final String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            final Intent intent = new Intent(
                    this, AudioCacheLoader.class);

            intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(queuedFileName)) {

                queuedFileName = "";
            }
        }
    }

    /**
     * Saves under the current name only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {

        if (hasChanges()) {

            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. A change dropped
     * this way stays unsaved, because lastSaveTime moves only on SAVED.
     */
    private void startSaving(final String fileName, final AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            final Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

            savingFileName = fileName;

            // Saved as the reference point that SAVED later copies into lastSaveTime.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * fileName must not be null, since length() is called on it first. Asking for the current file
     * again does nothing. If a file is already open, it is saved, and the new name gets either its
     * registered map or a fresh one with a load, without merging. If no file name was set yet, the
     * new file adopts it with merging. For example, current "a" and a call with "b" saves "a",
     * then opens "b".
     */
    public void setAudioFile(final String fileName) {

        if (fileName.length() > 0) {

            if (currentCache != null) {

                if (fileName.equals(currentFileName)) {

                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {

                    saveCurrentCache();

                } else {

                    setCurrentCache(fileName, true);

                    return;
                }
            }

            setCurrentCache(fileName, false);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8.0 and later. Alerting once
     * and being ongoing keep progress updates silent and prevent swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on. Low importance and secret
        // lock-screen visibility keep download progress quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String channelName = getString(R.string.audio_manager_notification_channel);

            final NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);

            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // An unset map or the shared EMPTY map is replaced with a fresh map, so status changes are
        // never written into EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            currentCache = new AudioCacheMap(getMaxSize(), deleteListener);
        }

        currentCache.statusListener = cacheListener;

        // Each receiver is registered only once. onDestroy unregisters it and sets the field to
        // null.
        if (downloaderReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.example.kumpulanlaguminang.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.kumpulanlaguminang.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.kumpulanlaguminang.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.kumpulanlaguminang.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.kumpulanlaguminang.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.kumpulanlaguminang.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Starts with no save in flight, so the first startSaving is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.kumpulanlaguminang.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.kumpulanlaguminang.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so marking a key twice still needs only one removal.
     */
    private void markPending(final String key) {

        if (pendingDownloads == null) {

            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    final boolean isPending(final String key) {

        return pendingDownloads != null && key != null

                && pendingDownloads.contains(key);
    }

    /**
     * The receivers are removed before the final save, so no late event can touch the map during
     * teardown. Clearing savingFileName first lets this last save start even if a save with the
     * same name was still running.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {

            // The listeners are detached so the map, which may stay in the static registry, stops
            // calling back into this service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();

        if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.START")) {

        } else if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

            // With no file name given, the current file is used, if there is one.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {

                fileName = currentFileName;
            }

            boolean saveCache = true;

            // With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last
            // completed save.
            if (intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.ONLY_IF_CHANGED", false)) {

                if (!hasChanges()) {

                    saveCache = false;
                }
            }

            if (saveCache) {

                saveCache(fileName);
            }

        } else if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FILENAME");

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {

                fileName = currentFileName;
            }

            loadFile(fileName);

        } else if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.DOWNLOAD")) {

            final String key = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

            final boolean overwriteExisting = intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY", false);

            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY_INTENT");

            download(key, overwriteExisting, autoplay, autoplayIntent);

        } else if (action.equals("com.example.kumpulanlaguminang.AudioCache.action.DELETE")) {

            final String key = intent.getStringExtra("com.example.kumpulanlaguminang.extra.FROM_URI");

            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts a download that neither overwrites an existing file nor autoplays.
     */
    public boolean downloadFile(final String key) {

        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or a
     * download was started. Returns false with no map, an empty key, or no storage. The foreground
     * notification is started only with a download.
     */
    public boolean download(

            final String key, final boolean overwriteExisting,

            boolean autoplay, PendingIntent autoplayIntent) {

        // Returns early so a second request for a running download does not raise activeDownloads
        // again.
        if (isPending(key)) {

            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {

            String path;

            if (!overwriteExisting) {

                // A cached item is reused only while its file still exists. A cached item whose
                // file is gone falls through to a new download.
                if (currentCache.isCached(key)) {

                    path = currentCache.getFilePath(key);

                    if (new File(path).exists()) {

                        // The item is set back to READY and the app is told it is already cached.
                        // No download starts, so the counter does not change.
                        currentCache.setStatus(key, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(key, path);

                        if (autoplay && autoplayIntent != null) {

                            try {

                                autoplayIntent.send();

                            } catch (final PendingIntent.CanceledException ignored) {

                            }
                        }

                        return true;
                    }
                }
            }

            if (CachePolicy.isStorageAvailable()) {

                final Notification notification = getNotificationBuilder().setContentText("").build();

                // Each started download adds one to activeDownloads. A terminal event for the key
                // takes it off again, and the service leaves the foreground when the count reaches
                // zero.
                startForegroundNotification(notification);

                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);

                final File folder = new File(currentCache.getDirectory());

                if (!folder.exists()) {

                    folder.mkdirs();
                }

                // A new file path is made and stored for the key before the downloader is told
                // where to write.
                path = currentCache.newFilePath(key);

                currentCache.setPath(key, path);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);
                intent.putExtra("com.example.kumpulanlaguminang.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.example.kumpulanlaguminang.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY", autoplay);
                // Tagging the download with the current file lets the receivers notice when the
                // user has switched files before it finishes.
                intent.putExtra("com.example.kumpulanlaguminang.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.kumpulanlaguminang.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {

                    intent.putExtra("com.example.kumpulanlaguminang.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. overwriteExisting only decides
                // whether an existing cached file is reused above.
                intent.putExtra("com.example.kumpulanlaguminang.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // Lists text/html as a response type the downloader must not accept.
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.example.kumpulanlaguminang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                markPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * fileName must not be null. A file that is flagged as not found, or that is the current file,
     * is not loaded. Otherwise the loader is started in merge mode, and a LOADED result for that
     * mode folds the file's map into the current one.
     */
    public void mergeAndDelete(final String fileName) {

        if (fileName.length() > 0) {

            boolean merge = true;

            if (isNotFound(this, fileName)) {

                merge = false;
            }

            if (merge && fileName.equals(currentFileName)) {

                merge = false;
            }

            if (merge) {

                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.kumpulanlaguminang.extra.FILENAME", fileName);

                intent.putExtra("com.example.kumpulanlaguminang.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Each call adds one active download and starts or refreshes the foreground notification.
     */
    private void startForegroundNotification(final Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The result comes back as the downloader's
     * CANCELLED broadcast, which updates the status and the counter.
     */
    public void cancelDownload(final String key) {

        if (currentCache != null && key != null && key.length() > 0) {

            final CacheItem.CacheState status = currentCache.getStatus(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                final Intent intent = new Intent(
                        "com.example.kumpulanlaguminang.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.example.kumpulanlaguminang.extra.FROM_URI", key);

                intent.putExtra("com.example.kumpulanlaguminang.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.example.kumpulanlaguminang.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key, even when the path is empty and nothing is deleted. Returns
     * false with no map, an empty key, no storage, or an item that is not cached. Deletion is
     * asynchronous. If the file is already gone, the flags are cleared at once.
     */
    public boolean deleteCache(final String key) {

        if (currentCache != null && key != null && key.length() > 0) {

            if (CachePolicy.isStorageAvailable()) {

                if (currentCache.isCached(key)) {

                    final String path = currentCache.getFilePath(key);

                    if (path != null && path.length() > 0) {

                        if (new File(path).exists()) {

                            // The map is kept for the callback, as the service may be destroyed
                            // or use another file by then.
                            final AudioCacheMap cache = currentCache;

                            final CacheFileDeleter fileDeleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(final boolean ok) {

                                    if (ok) {

                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, path);

                                    } else {

                                        final String errorMessage
                                                = getString(R.string.unable_to_delete_file, path);

                                        broadcastErrorMessage(key, errorMessage);
                                    }
                                }
                            });

                            fileDeleter.execute(path);

                        } else {

                            currentCache.setCached(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map, after onDestroy.
     */
    public String getCacheDirectory() {

        if (currentCache != null) {

            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(final String key) {

        if (currentCache != null) {

            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    public boolean isTracked(final String key) {

        if (currentCache != null) {

            return currentCache.isTracked(key);
        }

        return false;
    }

    public boolean isCached(final String key) {

        if (currentCache != null) {

            return currentCache.isCached(key);
        }

        return false;
    }

    public String getFilePath(final String key) {

        if (currentCache != null) {

            return currentCache.getFilePath(key);
        }

        return "";
    }

    public String getTempPath(final String key) {

        if (currentCache != null) {

            return currentCache.getTempPath(key);
        }

        return "";
    }

    public void setProgress(final String key, final int progress) {

        if (currentCache != null) {

            currentCache.setProgress(key, progress);
        }
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheState status) {

        if (currentCache != null) {

            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public void setStatus(final String key, final CacheItem.CacheState status) {

        if (currentCache != null) {

            currentCache.setStatus(key, status);
        }
    }

    /**
     * Sets the map's cached flag.
     */
    public void setCompleted(final String key, final boolean completed) {

        if (currentCache != null) {

            currentCache.setCached(key, completed);
        }
    }

    /**
     * Strictly greater, so a change in the same millisecond as the save's start counts as saved.
     */
    private boolean hasChanges() {

        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Extra listener that cacheListener calls after its broadcast, when it is set.
     */
    private CacheListener.StatusListener listener;

    /**
     * Attached to every current map. Each status change moves lastChangeTime, so hasChanges stays
     * true until a save that started after the change completes.
     */
    private CacheListener.StatusListener cacheListener
            = new CacheListener.StatusListener() {

        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (listener != null) {

                listener.onStatusChanged(key, status);
            }
        }
    };
}
