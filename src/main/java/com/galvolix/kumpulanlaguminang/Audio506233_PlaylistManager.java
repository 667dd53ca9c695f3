/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and hands the result to
 * AudioService. An expand rebuilds the current playlist with tracks taken from four string-array
 * resources, and a save writes the current playlist to a file. Every status change goes through
 * setStatus, which keeps it in a field and in SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read it without a service instance. A CANCEL intent is acted on in
 * onStartCommand, ahead of the queued work, by flagging cancellation and stopping the loader and
 * builder in flight.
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

/**
 * Intents started for this service are handled in arrival order, so a LOAD followed by an EXPAND
 * sees the loaded playlist.
 */
public class Audio506233_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built on this prefix, and getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.";

	private static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =       ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Array Resource of string resources
	private static final String EXTRA_FILES_RES_ID              = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILES_RES_ID"; // Array Resource of string resources
	private static final String EXTRA_FILENAME                  = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS        = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID             = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                   = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID             = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.TITLES_RES_ID"; // Array Resource of string resources
	private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Array Resource of string resources

	/**
	 * Shared by all instances and set by LOAD, EXPAND and setCurrentPlaylist; EXPAND and SAVE read
	 * it and fail with an error status when it is null.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so once set, any later LOAD or
	 * EXPAND in the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; volatile makes the
	 * latest value visible across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the last loader created and stays set after its request ends, so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the last builder created; a later LOAD also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The name labels the worker thread
	 */
	public Audio506233_PlaylistManager() {
		super("Audio506233_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled or the file is stale, missing or unreadable, leaving
	 * STALE, NOT_FOUND or ERROR_LOADING in status (a cancel leaves status for the caller to set);
	 * on success it sets FRESH and passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

		final long timestamp; // time the load started

		Playlist playlist = null;

		try {
			loader = new Playlist.PlaylistLoader();

			if (loader == null) {
				/*
				 *  No loader available; return null
				 */
				return playlist;
			}

			// Taken before the load, so the age is measured from when the load began rather than
			// after a slow read.
			timestamp = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isInterrupted()) {
				/*
				 * loader was cancelled or interrupted
				 */
				return playlist;
			}

			// Zero or a negative value turns the check off. Example: with a one-day limit of
			// 86,400,000 ms and a file modified 25 hours (90,000,000 ms) earlier, the age exceeds
			// the limit and STALE is set.
			if (maxAgeMilliSecs > 0) {
				final long ageMillis = timestamp - loader.lastModified;
				/*
				 * A negative age means the file is newer than the device clock
				 */
				if (ageMillis < 0 || ageMillis > maxAgeMilliSecs) {
					/*
					 * No playlist was loaded
					 */
					setStatus(PlaylistStatus.STALE);

					return playlist;

				}
			}


			/*
			 * Read the Playlist from the loaded file
			 */
			playlist = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH); // Loaded playlist is current

			/*
			 * Keep the Playlist in the AudioService
			 */
			AudioService.setPlaylist(playlist);

		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is an IOException, so it has to be caught first to be told
			// apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.example.kumpulanlaguminang.Audio506233.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			final String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without writing; otherwise the playlist is wrapped in a new loader kept in the field, where
	 * CANCEL and onDestroy can reach it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			/*
			 *  No loader available; do nothing
			 */
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver that calls isSaving no longer
			// sees a save in progress.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change passes through here, so the field and the stored copy read by the static
	 * checks stay equal.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the next step on the
	 * worker thread runs.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.example.kumpulanlaguminang.Audio506233.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers set the failure status before calling; a null
	 * filename or ID is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and in isSaving as saving too, because an expand can end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress keeps its loader running so the file write can finish; otherwise an
	 * active loader is marked cancelled. A pending or running builder is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy() {

		/**
		 * If saving playlist, let it finish
		 */
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			// An empty or missing filename fails at once; otherwise the load ends in exactly one
			// broadcast: an error on cancel, NOT_LOADED with the status that explains it, or
			// LOADED with the playlist ID.
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				}

				// Checked after loading, so a cancel that arrives mid-load reports
				// CANCELLED_LOADING even if a playlist was read; the expander term refers to a
				// builder left from an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
						expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (playlist != null) {

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored so a following EXPAND or SAVE acts on this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so the later steps all work on one playlist even if the static
				// field is replaced meanwhile.
				final Playlist currentPlaylist = Audio506233_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;

				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each ID defaults to 0, which is not a valid resource ID, so getStringArray
				// throws Resources.NotFoundException unless all four extras are supplied.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							// The builder starts from the current ID and name and copies its
							// metadata, so the expanded playlist keeps its identity and gains the
							// added tracks.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.name);

							if (expander != null) {

								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = currentPlaylist.description;
								expander.created = currentPlaylist.created;
								expander.creator = currentPlaylist.creator;
								expander.updated = currentPlaylist.updated;


								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}

				// The builder can be cancelled from onStartCommand or onDestroy while it builds;
				// that case ends with CANCELLED_EXPANDING and no update to AudioService.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before the EXPANDED broadcast
					// goes out.
					AudioService.updatePlaylist(expandedPlaylist);

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}

				if (expandedPlaylist != null) {

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio506233_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}


				// Only a successful expand is saved, and the save sends its own SAVED or error
				// broadcast after EXPANDED.
				if (saveAfterExpanding && expandedPlaylist != null) {
					savePlaylist(expandedPlaylist, filename);
					return; // this is all that will follow
				}

			} else if (ACTION_SAVE.equals(action)) {

				// A missing current playlist or filename makes savePlaylist replace this with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist currentPlaylist = Audio506233_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand()

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can stop work
	 * the worker thread is busy with; the CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel steps for any
				// work still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates the <i>LOAD</i> action {@link Intent}; a maximum age of 0 turns off the staleness check
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio506233_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
