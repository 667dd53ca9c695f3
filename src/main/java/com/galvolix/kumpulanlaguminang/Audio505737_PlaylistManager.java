/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and also in private shared preferences, so readStatus and the isExpanding-style helpers
 * can check progress from any Context. A playlist that is loaded or expanded becomes the static
 * current playlist. Later EXPAND and SAVE requests read that playlist, so they fail with an error
 * broadcast unless a load, an expand or setCurrentPlaylist has supplied one. Cancel requests
 * arrive in onStartCommand on the main thread, and the worker sees them through volatile fields.
 */
package com.galvolix.kumpulanlaguminang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505737_PlaylistManager extends IntentService {
  /**
   * Shared by all service instances and by callers of setCurrentPlaylist; it is replaced after a
   * successful load or expand and read as the template for EXPAND and the source for SAVE.
   */
  private static Playlist currentPlaylist = null;

  private static final String ACTION_BASE = "com.example.kumpulanlaguminang.Audio505737.PlaylistManager.";
  private static final String EXTRA_BASE = "com.example.kumpulanlaguminang.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  /**
   * Receivers get these through LocalBroadcastManager, so they are delivered only inside this
   * app's process; getActionPrefix exposes the common prefix for matching them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR =
      ACTION_BASE + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
  /**
   * Age limit for LOAD; zero or below accepts a playlist of any age, and a LOAD intent without
   * this extra defaults to one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

  private static final String PLAYLIST_MANAGER_PREFS_FILENAME =
      "com.example.kumpulanlaguminang.Audio505737.PlaylistManager";
  /**
   * Key under which persistStatus stores the enum name and from which readStatus parses it back
   * with valueOf.
   */
  private static final String PREF_NAME_STATUS = "STATUS";

  /**
   * These are volatile because the worker thread writes them while onStartCommand and onDestroy,
   * on the main thread, read them to cancel the loader or builder in use.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistStore = null;
  private volatile Playlist.PlaylistBuilder playlistExpander = null;
  /**
   * Set by ACTION_CANCEL in onStartCommand; the LOAD and EXPAND branches check it on the worker
   * thread.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcaster;

  public Audio505737_PlaylistManager() {
    super("Audio505737_PlaylistManager");
  }

  /**
   * Passing a max age of 0 turns off the age check in loadPlaylist, replacing the one-day default
   * used when the extra is absent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(Audio505737_PlaylistManager.ACTION_LOAD, null,
      context, Audio505737_PlaylistManager.class);
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_FILENAME, filename);
    // Load any age
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the stored playlist, or null when it is missing, stale, failed, cancelled or
   * interrupted. now is taken before load, so time spent loading does not count toward the age.
   * Example with a one-day limit: a file modified 2 hours ago gives an age of 7,200,000 ms, which
   * is within 86,400,000, so it is read and marked FRESH; one modified 30 hours ago gives
   * 108,000,000 ms and is marked STALE. A negative age, from a timestamp later than now, is also
   * STALE unless the limit is off.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist result = null;

    playlistStore = new Playlist.PlaylistLoader();

    try {
      if (playlistStore != null) {
        final long now = System.currentTimeMillis();

        playlistStore.load(this, filename);

        // On cancel or interrupt the status stays as the caller set it (LOADING) and null is
        // returned; onHandleIntent then checks for cancellation.
        if (!playlistStore.isCancelled()) {
          if (!playlistStore.isInterrupted()) {
            final long age = now - playlistStore.lastModified;

            if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
              result = playlistStore.readPlaylist(this);

              setStatus(PlaylistStatus.FRESH);

              // Hands the fresh playlist to the audio service before the loaded broadcast goes
              // out.
              AudioService.updatePlaylist(result);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      }
    } catch (final FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to report
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);

    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Reads the last status any instance persisted and returns UNKNOWN when nothing is stored; the
   * stored text is always a constant name because persistStatus writes name().
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences data = context.getSharedPreferences(
      Audio505737_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILENAME,
                                                  android.content.Context.MODE_PRIVATE);
    if (data != null) {
      if (data.contains(Audio505737_PlaylistManager.PREF_NAME_STATUS)) {
        result = PlaylistStatus.valueOf(data.getString(
                          Audio505737_PlaylistManager.PREF_NAME_STATUS,
                                            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    Audio505737_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Requires a non-null playlist and a non-empty filename. On success it leaves through the return
   * inside the try with SAVED and a saved broadcast. Bad arguments or an IOException fall through
   * to ERROR_SAVING and an error broadcast that carries the filename.
   */
  private void savePlaylist(
                                    final Playlist playlist,
                                    final String filename) {
    if ((playlist != null) &&
                (filename != null) &&
                ("".equals(filename) == false)) {
      try {
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore != null) {
          playlistStore.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(filename);
        }
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory and persisted status in step: the field feeds EXTRA_STATUS in broadcasts,
   * and the preference feeds readStatus.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    persistStatus(Audio505737_PlaylistManager.PREF_NAME_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(Audio505737_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, so the new status is stored before the worker goes on to any
   * broadcast that follows.
   */
  private void persistStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences data = getSharedPreferences(
      Audio505737_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILENAME,
                                          android.content.Context.MODE_PRIVATE);
    if (data != null) {
      final SharedPreferences.Editor editor = data.edit();

      if (editor != null) {
        editor.putString(key, value.name());

        editor.commit();
      }
    }
  }
  /**
   * EXTRA_STATUS carries the current status name so one ERROR action can say which step failed;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();

    intent.setAction(Audio505737_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(Audio505737_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(Audio505737_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return Audio505737_PlaylistManager.currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any Context
   * without a service instance.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Loader work is marked cancelled only when this instance is not mid-save, while a running or
    // pending expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) { // don't interrupt save
      if (playlistStore != null) {
        if (playlistStore.isSaving() || playlistStore.isLoading()) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit; createLoadIntent sends 0 for any age.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ((filename != null) && ("".equals(filename) == false)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked after loading finishes and wins over any result, so a playlist
          // read just before the cancel is not broadcast as loaded.
          if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                                || ((playlistExpander != null) &&
                                                    playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              // Reached for STALE, NOT_FOUND, ERROR_LOADING, or an interrupted load that leaves
              // LOADING; the status in the broadcast tells these apart.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // The current playlist serves as a template: its id, name, group, source, category and
        // order carry over, and the tracks come from four string-array resources named by id in
        // the intent.
        final Playlist templatePlaylist = getCurrentPlaylist();

        if (templatePlaylist != null) {
          final String originalPlaylistId = templatePlaylist.id;
          final int filesResId =
                      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
                      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
                      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off here, while a null one passes this test and then
          // makes savePlaylist report ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;

          // Catches a cancel that arrived before building started, so no resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null,
                                        templatePlaylist.id);
            return;
          } else if (templatePlaylist != null) {
            final Resources res = getResources();

            if (res != null) {
              playlistExpander = new Playlist.PlaylistBuilder(originalPlaylistId,
                  templatePlaylist.name);

              if (playlistExpander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                playlistExpander.group = templatePlaylist.group;
                playlistExpander.source = templatePlaylist.source;
                playlistExpander.category = templatePlaylist.category;
                playlistExpander.order = templatePlaylist.order;

                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).
                                              build();
              }
            }
          }
          // A cancel during building wins over any built playlist and is reported with the
          // template's id.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null,
                                        templatePlaylist.id);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // The audio service is told first, then listeners; broadcastPlaylistExpanded also
              // makes the result the current playlist.
              AudioService.notifyPlaylistExpanded(playlist);

              broadcastPlaylistExpanded(playlist);

              // Saving runs after the EXPANDED broadcast, so listeners get that first and then a
              // separate SAVED or ERROR broadcast.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, originalPlaylistId);
            }
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist was last loaded, expanded or set; a null one ends in
        // ERROR_SAVING.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (Audio505737_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistExpanded(final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();

      intent.setAction(Audio505737_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // The expanded playlist becomes the current one before listeners are told, so they can read
      // it through getCurrentPlaylist.
      Audio505737_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra(Audio505737_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistLoaded(final Playlist playlist,
                                       final String filename) {
    if (playlist != null) {
      final Intent intent = new Intent();

      intent.setAction(Audio505737_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // As with expansion, the loaded playlist becomes current before the broadcast is sent.
      Audio505737_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra(Audio505737_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio505737_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * Carries the status so receivers can tell stale, missing, failed and interrupted loads apart.
   */
  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(Audio505737_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_STATUS, status.name());
    intent.putExtra(Audio505737_PlaylistManager.EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
}
