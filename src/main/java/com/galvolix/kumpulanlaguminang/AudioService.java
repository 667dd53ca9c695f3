package com.galvolix.kumpulanlaguminang;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. It is started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound by the audio screens, which read its state; each change is
 * broadcast locally (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR). The playlist is held statically, so a playlist manager can hand one over whether or
 * not the service runs.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.galvolix.kumpulanlaguminang";

    private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * The list every instance plays from; the managers set it from their worker threads.
     */
    private static volatile Playlist playlist;
    /**
     * The service that runs, from onCreate to onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Which of a screen's playlists the service holds; the screens have one, and set 0 with each
     * handover.
     */
    public int playlistIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * The track in the player; kept apart from the playlist, which may be replaced meanwhile.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;

    /**
     * A play that waits for its playlist to be loaded: the list's id, the track and its title.
     */
    private volatile boolean playWhenReady;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver loadFailureReceiver;

    /**
     * Hands over the playlist to play from. When a play waits for a list with this id, that
     * track starts, unless a screen has cleared the wait with setPlayWhenReady(false) meanwhile.
     */
    public static void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playIfAwaited(newPlaylist);
                }
            });
        }
    }

    /**
     * A new version of a playlist: the running service that holds the same list takes it and
     * keeps its current track. Nothing happens when none runs or it holds another list.
     */
    public static void updatePlaylist(final Playlist newVersion) {
        final AudioService service = instance;
        if (service != null && newVersion != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeNewVersion(newVersion);
                }
            });
        }
    }

    /**
     * A playlist was built again from its resources: the running service takes it as
     * updatePlaylist does. A template that holds no tracks yet leaves the service's list as it is.
     */
    public static void notifyPlaylistExpanded(final Playlist expanded) {
        updatePlaylist(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        endWaiting();
        releasePlayer();
        currentItem = null;
        state = PlayerState.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only makes sure the service runs; the other actions control the player.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.currentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.currentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * False drops a play that waits for its playlist; the screens clear it with each list they
     * hand over.
     */
    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Milliseconds into the track, or -1 before it is prepared.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 while unknown.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while stopped, so a new track can start without cutting one off.
     */
    public boolean isReady() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the track in the player is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isStream();
    }

    /**
     * True from the start of a track until it stops or fails.
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Moves within a prepared track; POSITION_CHANGED follows when the player gets there.
     */
    public void seekTo(final int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist decides what follows a finished track; when nothing does, playback stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (mediaPlayer == player) {
            fail(currentItem);
        }
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
            broadcast(intent);
        }
    }

    /**
     * Plays the track at TRACK_INDEX, or the playlist's current track (the first without one).
     * The track in the player resumes when paused and goes on when it plays. With a
     * PLAYLIST_LOAD_INTENT for a list the service does not hold, the list is loaded first.
     */
    private void play(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        endWaiting();
        final Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        final int track = list.isValidIndex(index) ? index : Math.max(list.currentIndex(), 0);
        if (list.itemAt(track).sameAs(currentItem)) {
            list.setCurrentIndex(track);
            if (isPaused()) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(track);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Loads the track at index into a new player and prepares it; it starts once prepared.
     */
    private void startTrack(final int index) {
        final AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor file = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    file.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(intent);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(item);
        }
    }

    /**
     * Stops, then names the track that could not be played; the error comes last, so the screen
     * keeps it as its title.
     */
    private void fail(final AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        final String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcastError(name);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sends the load intent and keeps the track until setPlaylist hands over the list with that
     * id. A list that could not be loaded, as the manager with the given prefix broadcasts, ends
     * the wait with an error.
     */
    private void awaitPlaylist(final String playlistId, final int index, final String title,
                               final String managerPrefix, final PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        playWhenReady = true;
        if (managerPrefix != null && loadFailureReceiver == null) {
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (playWhenReady) {
                        endWaiting();
                        broadcastError(pendingTitle != null ? pendingTitle : "");
                    }
                }
            };
            broadcaster.registerReceiver(loadFailureReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWaiting();
            broadcastError(title != null ? title : "");
        }
    }

    private void playIfAwaited(final Playlist newPlaylist) {
        if (playWhenReady && newPlaylist == playlist && newPlaylist.id != null
                && newPlaylist.id.equals(pendingPlaylistId)) {
            endWaiting();
            play(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, pendingTrackIndex));
        }
    }

    private void endWaiting() {
        playWhenReady = false;
        if (loadFailureReceiver != null) {
            broadcaster.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /**
     * The new version gets the track in the player as its current track, found as an item or
     * by its uri (when it is not found, the version's own index stays), and the player's state.
     */
    private void takeNewVersion(final Playlist newVersion) {
        final Playlist list = playlist;
        if (list == null || list == newVersion || !list.isSameAs(newVersion) || newVersion.size() == 0) {
            return;
        }
        if (currentItem != null) {
            int index = newVersion.indexOf(currentItem);
            if (index == -1) {
                index = newVersion.indexOfUri(currentItem.uri);
            }
            if (index != -1) {
                newVersion.setCurrentIndex(index);
            }
        }
        newVersion.playerState = state;
        playlist = newVersion;
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(final String trackName) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, trackName));
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
