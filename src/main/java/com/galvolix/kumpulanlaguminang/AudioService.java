package com.galvolix.kumpulanlaguminang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only; the playback helper fills it in.
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public int playlistIndex;

    public static void setPlaylist(final Playlist playlist) { }
    public static void updatePlaylist(final Playlist playlist) { }
    public static void notifyPlaylistExpanded(final Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public PlayerState getState() { return PlayerState.Stopped; }
    public void setPlayWhenReady(final boolean playWhenReady) { }
    public String getPlayAction() { return null; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getPrevAction() { return null; }
    public String getNextAction() { return null; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isReady() { return false; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getNowPlayingText() { return null; }
    public void seekTo(final int position) { }
    public void setRepeatMode(final Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return null; }
    public Playlist.ShuffleMode getShuffleMode() { return null; }
    public AudioItem getCurrentItem() { return null; }

    @Override
    public IBinder onBind(final Intent intent) { return new ServiceBinder<>(this); }
}
