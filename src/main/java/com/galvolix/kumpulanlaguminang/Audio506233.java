/*
 * Shows one fixed audio playlist with transport controls, a seek bar and per-track context
 * actions, and drives playback through a bound AudioService while AudioCacheService tracks
 * downloaded copies. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, loaded, expanded and saved by Audio506233_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. The activity keeps its own `playlist`
 * and hands it to the service with setPlaylist; isPlayingCurrentPlaylist, which compares the two
 * with isSameAs, decides whether service state and broadcasts are reflected on screen. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them. Shuffle and repeat choices persist in shared preferences, and track metadata is shown
 * through a progress dialog (id 3) that hands over to a result dialog (id 2).
 */
package com.galvolix.kumpulanlaguminang;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own row-tap and
 * context-menu listener for PlaylistAdapter, so refreshPlaylistView passes `this` to the adapter
 * three times. Context menu entries carry the action in the group id and the row position in the
 * item id, and onContextItemSelected decodes both.
 */
public class Audio506233 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    // helper to see if a parent is available
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Preference keys for the repeat and shuffle choices. The value stored is the enum constant's
     * name(), and getSavedRepeatMode and getSavedShuffleMode read it back with valueOf, so a
     * stored string that names no constant throws IllegalArgumentException.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code, which stays apart from the runtime permission request codes 1 to 3 handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Set by onToolbarSwatchReady only when the toolbar reports a colour other than -1; it is then
     * painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Mirror of the text last passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether a title may be overwritten or cleared, and it is saved and restored
     * with the instance state.
     */
    private String statusText;
    /**
     * Reached through the binder in onServiceConnected and set to null in onDestroy; it is null
     * before the first connection, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService has accepted the cache binding in onStart or the connection has come
     * up; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs per start of the activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll offset; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    // track info
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; while non-null, dialog 3 is pending. It is saved as a
     * parcelable so that onCreate can treat a restored value as a pending fetch.
     */
    AudioItem gettingTrackInfoItem;

    // get track info task
    TrackInfoTask trackInfoTask;
    /**
     * Being volatile, a value written on a background thread is visible to the main-thread check
     * in isNewUri; it is also saved and restored with the instance state.
     */
    volatile String lastBadUri; // last stream uri whose status page failed - avoid reloading it
    /**
     * True when the track resource arrays need expanding by the playlist manager rather than a
     * direct build. It chooses the loading path in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and a playlist are available, after which
     * the flag is cleared; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // menu options
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady; // once button is assigned
    private boolean needRefreshAction;  // true if refresh action is displayed
    /**
     * True while the track info result dialog is meant to be visible; the dialog's OK button and
     * cancel clear it, and it is saved so the dialog's contents are refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own copy of the playlist. It may be swapped for the service's object when the
     * two are the same list, so changes made through either field can then show in both.
     */
    private Playlist playlist;
    private CacheListener preloadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceHelper, and it is passed when the
     * app name is looked up for share text.
     */
    int themeColor = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row index remembered while a permission
     * dialog or settings screen is open; -1 means nothing is pending, and every outcome resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set once the service connects; bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * binding that is on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches: the first four decide which context menu entries populateContextMenu adds
     * and whether onContextItemSelected acts on them; shareMenuEnabled keeps or removes the share
     * item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * background callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * -1 means no track was requested; a value is consumed once, either on connection or in
     * refreshPlaylistView, and then set back to -1.
     */
    private int autoPlayTrack = -1; // set from intent

    /**
     * Binding to AudioService. On connection the activity shows the service's state, reconciles
     * its playlist with the service's, then performs any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The binder carries a reference to the service object; the later null checks cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and buttons first
            // reflect whatever the service is already doing.
            updatePlaybackUi();
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
            {
                // it's paused - not playing, so stop blinker
                stopBlinker();
            }
            // Three cases: the service holds a non-empty list that isSameAs ours, so our field
            // adopts the service's object to show its current index and state; the service holds
            // nothing or an empty list, so it receives ours without starting playback; or it holds
            // a different list, which is left playing untouched.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs(servicePlaylist) )
                    {
                        // bring local copy up to date
                        playlist = servicePlaylist;
                        // The same pair of calls, index 0 and play-when-ready off, follows each
                        // setPlaylist in this class before any explicit play request is sent.
                        audioService.playlistIndex = 0;
                        audioService.setPlayWhenReady( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playlistIndex = 0;
                    audioService.setPlayWhenReady( false );
                }
                // A track chosen from the notification wins over a plain pending auto-play, and
                // both flags are cleared so the choice plays only once.
                if ( autoPlayTrack >= 0 )
                {
                    // song was selected from notification
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Comes last because getShuffleMode and getRepeatMode fall back to playlist and
            // service values that are settled only above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; once connected it points the service at its files and starts a
     * CacheSyncTask against this activity's playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file, then passes the activity-specific file name to
            // mergeAndDelete.
            cacheService.setAudioFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio506233_cache.dat");
            // The task gets a back reference and reads the activity's playlist and service fields
            // from its background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio506233.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flags and preload reference are dropped; the cacheService field keeps its
            // last value.
            cacheBound = false;
            preloadTask = null;
        }
    };

    // blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once, then re-posts itself one second later only
     * while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(Audio506233.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999",
     * the title becomes "Song (A, 1999)", followed by a space and the uri when the item has one.
     * Without a title only the uri is used, and the result is passed through the listening_to
     * format in every case.
     */
    private String describeTrack( AudioItem item )
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title += " (";
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                            title += ", " + album;
                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }
                if ( item.hasUri() )
                {
                    if ( title.length() > 0 )
                        title += " ";

                    title += item.uri;
                }
                text = title;
            }
            else
            {
                title = item.uri;
                if ( title != null && title.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * type is the menu type 1 to 3 and is also used as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. When storage permission
     * is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void checkStoragePermissionAndSet( final int type, final int track )
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = track;
        if ( ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted - should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation comes first; only the positive button goes on to the system
                // prompt, using the stored type as its request code.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show system permission request dialog
                                ActivityCompat.requestPermissions(Audio506233.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The answer arrives later in onRequestPermissionsResult, so the pending type and
                // track stay set for it.
                return;
            }
            // show system permission request dialog
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission has already been granted
        switch (type)
        {
            case 1: // ringtone
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Alarm is menu type 3 but sound type TYPE_ALARM (4); getSoundTypeName and
            // SetRingtoneService receive RingtoneManager's types.
            case 3: // alarm sound
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAge is in milliseconds. onCreate passes 0 while track info is showing or pending and
     * DAY_IN_MILLIS (24 hours) otherwise. The result arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist( long maxAge )
    {
        Intent loadIntent = new Intent( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.action.LOAD", null, this, Audio506233_PlaylistManager.class );
        loadIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILENAME", "Audio506233_playlist.json" );
        loadIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( loadIntent );
    }

    /**
     * Fills the track info fields for a stream. ShoutcastInfo.empty() is compared by reference, so
     * only that exact object counts as no data. With genre "Jazz" the title becomes the item
     * title, two line separators and "Jazz"; a non-zero status selects the online text. Artist,
     * album and year are blanked because stream info carries none.
     */
    private void setTrackInfo( AudioItem item, ShoutcastInfo shoutcastInfo )
    {
        String text;
        if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
        {
            // display shoutcast metadata
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getGenre().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getGenre()
                    : item.title;
            text = getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator
                    + getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners ) + lineSeparator
                    + getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners ) + lineSeparator
                    + getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners ) + lineSeparator
                    + getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
        }
        else
        {
            // display simple metadata
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetch callback off the main thread. The task fields are cleared at once
     * so a state save no longer records a pending fetch, and the dialog swap is posted: the
     * progress dialog 3 is removed before dialog 2 is shown with the scroll reset to the top.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo shoutcastInfo )
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if ( mainHandler != null )
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo( item, shoutcastInfo );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            } );
    }

    /**
     * Ends the pending fetch, as showTrackInfo does.
     */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Makes the next display of dialog 2 start at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A tag that the file lacks comes back null and is kept as empty text.
     */
    void updateTrackInfoFields()
    {
        if ( trackInfoArtist == null )
            trackInfoArtist = "";
        if ( trackInfoAlbum == null )
            trackInfoAlbum = "";
        if ( trackInfoYear == null )
            trackInfoYear = "";
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour and SHUFFLE tints it with the primary
     * colour; the SHUFFLE branch keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling on entry to
     * SHUFFLE. The service copy is reshuffled only when hasSameItems reports it differs from the
     * local list, so a list shared by both fields is not shuffled a second time. The choice is
     * then persisted and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF uses the plain repeat icon in the accent colour; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service through its setter and the local playlist directly, then stores the
     * choice so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`; dismissing by back or
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and the list it plays is this activity's
     * list; playback of another list leaves Play showing. The buttons are looked up lazily because
     * onStop does not keep them.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        if ( isPlaying && isPlayingCurrentPlaylist() )
        {
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent( String fileName )
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File( cacheService.getFilePath(fileName) ).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadUri; null is never new.
     */
    private boolean isNewUri(String uri)
    {
        return uri != null && ! uri.equals(lastBadUri);
    }

    /**
     * On Android 6.0 and later, changing system sounds needs the user to allow writing settings on
     * a system screen. The result comes back to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which then continues with the storage check for the
     * stored type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // show system settings permission screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.galvolix.kumpulanlaguminang"));
                        startActivityForResult( intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // hands the new playlist to the service, keeping the current track when the service plays the same list
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // When the service is on another list, that list must be isSameAs the new one or the
        // service is left alone. The current index is kept from the service's own list if it still
        // points at the playing item; otherwise it is searched in the new list, first by item,
        // then by uri. Example: the service plays an item at its index 2, and the item sits at 4
        // in the reordered list, so the new list's index becomes 4.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.reset();
                if ( ! servicePlaylist.matches(playlist) )
                {
                    if ( ! servicePlaylist.isSameAs(newPlaylist) )
                        return;
                    // find current index
                    int index = servicePlaylist.currentIndex();
                    if ( index == -1 || ! AudioItem.isCurrent( servicePlaylist.itemAt(index), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }
                    if ( newPlaylist.isValidIndex(index) )
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's player state, so rows can show the correct
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is re-texted and shown again.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's default colour; if the theme attribute is 0, primaryColor
     * keeps its previous value. The accent colour comes from the same theme with the primary
     * colour as fallback. Primary tints the transport buttons and times, accent tints the shuffle
     * and repeat indicators.
     */
    private void updateColors( int color )
    {
        if ( color == -1 )
        {
            int theme = ThemeAttrs.getThemeRes(this, R.attr.toolbar_theme);
            if ( theme != 0 )
            {
                color = ThemeAttrs.getDefaultColor(ThemeAttrs.getThemeStyle(this, theme));
                this.primaryColor = color;
            }
        }
        else
            this.primaryColor = color;
        this.accentColor = this.primaryColor;
        int theme = ThemeAttrs.getThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0)
            this.accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeStyle(this, theme), this.primaryColor);
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter( this.primaryColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN );
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN );
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and a phone radio for
     * ringtones. Each failure shows its own toast. The work goes to SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsSound( int trackIndex, int type )
    {
        if ( isExternalStorageMounted() )
        {
            if ( this.playlist != null )
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = this.playlist.itemAt( trackIndex );
                if ( item != null )
                {
                    if ( item.source.isStream() )
                    {
                        // type here is always a RingtoneManager type, which is what
                        // getSoundTypeName accepts.
                        Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if ( ! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class );
                        intent.putExtra( "com.galvolix.kumpulanlaguminang.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.galvolix.kumpulanlaguminang.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                        intent.putExtra( "com.galvolix.kumpulanlaguminang.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * The row's item comes from the adapter, and nothing is sent without it and a service. The
     * full playlist is handed over and a play intent carries the row index. If the service is not
     * bound yet, the same intent is used to bind it, and the UI is refreshed later in
     * onServiceConnected instead of here.
     */
    private void playTrackAt(int trackIndex)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playlistIndex = 0;
            audioService.setPlayWhenReady( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.galvolix.kumpulanlaguminang.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            // With the view reference cleared, updatePlaybackUi replaces the title with the
            // service's now-playing text.
            trackTitleView = null; // wait for new now-playing-text
            if ( ! serviceBound )
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String elapsedTime)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsedTime);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Finds the string for the type of sound and returns it
     * @param type type to get name for
     * @return string name for sound type
     */
    private String getSoundTypeName( int type )
    {
        // Only RingtoneManager's ringtone, notification and alarm types are accepted. A menu type
        // such as 3 throws IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the newest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( trackTitleView == null )
            trackTitleView = findViewById(R.id.track_title);
        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * Builds a playlist shell with the saved shuffle and repeat modes and this class name as id,
     * and parks it in the manager's static slot. The service then fills it from the four resource
     * arrays and saves the result to the JSON file. The spinner started here stops when
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        // expand playlist (loads metadata like title and description that isn't stored)
        Intent expandIntent = new Intent( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio506233_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio506233/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio506233_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio506233_track_files );
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio506233_track_titles );
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio506233_track_descriptions );
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio506233_track_types );
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILENAME", "Audio506233_playlist.json" );
        expandIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandIntent );

        startProgressUpdates();
    }

    /**
     * The adapter is created once and fed new data afterwards, and the saved scroll position is
     * restored. A notification track then plays if the service is ready, or paused while holding a
     * different list; by Java precedence the test reads isReady() || (isPaused() && !match). A
     * plain pending auto-play uses the same test for track 0.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // if no adapter, create new - otherwise, set data
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio506233));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ( playlist != null && audioService != null )
        {
            if (autoPlayTrack >= 0)
            {
                // passed from notification
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isReady() || audioService.isPaused() && !match )
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play the flag is left as it is and nothing plays.
                if ( ! autoPlayPending )
                    return;
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isReady() || audioService.isPaused() && !match )
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name does not include this activity's number, so any activity opening the same name
     * shares these mode settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.galvolix.kumpulanlaguminang.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service values
     * are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved choice first, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf( preferences.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) ) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf( preferences.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    }

    /**
     * Uses the activity's own preference file from getPreferences, apart from the shared mode
     * file; 0 is the default when no position was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves current track list position to preferences
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            // Gives NO_POSITION when no row is completely visible; that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) // not visible?
                index = 0;
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Player state and current track are written next to the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The central test of whether the service's playback belongs to this screen; when it is false,
     * AudioServiceReceiver ignores broadcasts and the UI shows no track.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the settings permission is granted with the app, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
     * without a phone radio, yields false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void stopBlinker()
    {
        if ( blinker != null )
            blinker.stop();
    }

    /**
     *  Checks if the external storage is mounted
     *
     *  @return true - external storage is mounted and available
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, which can run after expansion
     * starts; in that case the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startProgressUpdates()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressUpdates()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Two states: when the service is absent or plays another list, everything resets to a
     * disabled bar, 0:00 and no_track; otherwise the bar gets the track duration as its maximum,
     * position and times are filled, and the one-second updater starts while playing.
     */
    private void updatePlaybackUi()
    {
        // get seekBar even if not initialized - we use it to get *activity's* playlist state
        seekBar = findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService == null || !isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress(0);
                updatePlayPauseButtons( false );
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle( getString(R.string.no_track) );
                resetTimeBlink();

                // update playlist UI (to remove current track marker)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    // set seekbar duration from track
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // don't update title if nowPlayingText got updated in the meantime
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString(R.string.no_track)) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else
                {
                    // player idle
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh; the service is asked to seek only
                // when it plays this list, but the elapsed time text follows the thumb in every
                // user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingCurrentPlaylist() )
                                audioService.seekTo( progress );
                            // update time text immediately (until updates take over)
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * The manager takes the playlist through its static slot, then the service writes it to the
     * JSON file named in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.action.SAVE", null, this, Audio506233_PlaylistManager.class );
        saveIntent.putExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.FILENAME", "Audio506233_playlist.json" );
        Audio506233_PlaylistManager.setCurrentPlaylist(playlist);
        startService( saveIntent );
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * Needs currentTimeView to be looked up already. The blinker restarts with the time visible.
     */
    private void resetTimeBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.restart();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackItemSelected(int position)
    {
        // Negative positions, such as a row without a position, are ignored.
        if ( position < 0 )
            return;

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id tells onContextItemSelected which action was picked, and the item id carries
     * the row. Track info is offered only when the row's item exists, and ringtone only when the
     * device has a phone radio.
     */
    @Override
    public final void populateContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            // set context menu title
            AudioItem item = playlist.itemAt(position);
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasPhoneService() )
                menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
            if ( notificationEnabled )
                menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
            if ( alarmEnabled )
                menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            if ( shareEnabled )
                menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected
    String getActivityTitleForAnalytics()
    { return getString( R.string.Audio506233_activity_title ); }

    @Override
    protected
    String getActivityTypeForAnalytics()
    { return "Audio"; }

    @Override
    protected
    boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray( R.array.activity_000_classes ); }

    @Override
    protected
    boolean isDetailActivity()
    { return false; }

    @Override
    protected
    boolean isParentReachable()
    {
        return parentChecker.isParentAvailable( this, "material" );
    }

    @Override
    protected
    boolean isToolbarEnabled()
    { return true; }

    /**
     * Called on return from the write-settings screen. If writing is now allowed and a type and
     * track are pending, the flow continues with the storage check; if not, the pending values are
     * cleared. Every result code is passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if ( canWriteSettings() )
                {
                    if ( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
                        checkStoragePermissionAndSet( pendingPermissionRequest, pendingTrackIndex );
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts at the list's current index, or 0
     * without a list. Prev and next drive the service when it plays this list; otherwise they only
     * move the local current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if ( v != null )
        {
            int id = v.getId();
            if ( id == R.id.play )
            {
                if (audioService != null)
                {
                    audioService.setPlaylist( playlist );
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra( "com.galvolix.kumpulanlaguminang.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYER_TYPE", 0 );
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if ( id == R.id.stop )
            {
                if (audioService != null)
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // previous track
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // next track
                if ( isPlayingCurrentPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // shuffle/not
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
            else if (id == R.id.indicator_repeat)
            {
                // cycle through repeat settings in a loop
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        // Items without a row position are not this screen's context entries and go to the
        // superclass.
        if ( track == -1 )
            return super.onContextItemSelected(item);
        int id = item.getGroupId();
        switch( id )
        {
            case 1: // set as ringtone
                // Writing settings is checked first and storage permission second; either check
                // can pause the flow in a dialog that resumes it later with the same type and
                // track.
                if ( ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( 1, track );
                    else
                        requestWriteSettingsPermission( 1, track );
                }
                break;
            case 2: // set as notification sound
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( 2, track );
                    else
                        requestWriteSettingsPermission( 2, track );
                }
                break;
            case 3: // set as alarm
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                        checkStoragePermissionAndSet( 3, track );
                    else
                        requestWriteSettingsPermission( 3, track );
                }
                break;
            case 4: // share
                if ( shareEnabled )
                {
                    Intent requestedIntent = null;
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.itemAt(track);
                        if ( selectedItem != null )
                        {
                            String text = describeTrack(selectedItem);
                            // Share text falls back to the app name when the description comes out
                            // empty.
                            if ( text.length() == 0 )
                                text = getString( R.string.listening_to, ResourceHelper.getAppName(this, themeColor ) );
                            requestedIntent = new Intent( Intent.ACTION_SEND );
                            requestedIntent.setType( "text/plain" );
                            requestedIntent.putExtra( Intent.EXTRA_TEXT, text );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if ( requestedIntent != null )
                        startActivity( requestedIntent );
                }
                break;
            case 6: // track info
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.itemAt( track );
                    if ( selectedItem != null )
                    {
                        gettingTrackInfoItem = selectedItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
                        // gettingTrackInfoItem.
                        showDialog( 3 );
                    }
                }
                break;
            case 11: // download track and play it when done
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.itemAt( track );
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.source.isStream() )
                    {
                        // The download's play intent and the nested playlist load intent get
                        // separate request codes, so the two PendingIntents stay distinct. The
                        // play intent names the playlist and manager prefix, so AudioService can
                        // reload this list before playing the downloaded track.
                        int downloadRequestCode = RequestCodes.nextCode();
                        String title = selectedItem.title;
                        Intent audioIntent = new Intent( "com.galvolix.kumpulanlaguminang.audio.action.PLAY", null, this, AudioService.class );
                        audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.TRACK_INDEX", track );
                        audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYER_TYPE", 0 );
                        if (playlist != null)
                            audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYLIST_ID", playlist.id );
                        audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYLIST_MANAGER_PREFIX", Audio506233_PlaylistManager.getActionPrefix() );
                        if ( title != null && ! title.isEmpty() )
                            audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.TITLE", title );
                        Intent loadIntent = Audio506233_PlaylistManager.createLoadIntent( this, "Audio506233_playlist.json" );
                        audioIntent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, PendingIntent.FLAG_IMMUTABLE) );
                        PendingIntent playIntent = PendingIntent.getService(this, downloadRequestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);

                        if ( playIntent != null )
                        {
                            // With the cache service bound, the download is started directly;
                            // otherwise a start intent carries the same uri and play intent.
                            if ( cacheService != null )
                                cacheService.download(selectedItem.uri, false, true, playIntent);
                            else
                            {
                                Intent downloadIntent = new Intent( "com.example.kumpulanlaguminang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.example.kumpulanlaguminang.extra.FROM_URI", selectedItem.uri );
                                downloadIntent.putExtra( "com.example.kumpulanlaguminang.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.example.kumpulanlaguminang.extra.AUTOPLAY_INTENT", playIntent );
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12: // download only
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.itemAt( track );
                    if ( selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.source.isStream() )
                    {
                        if ( cacheService == null )
                        {
                            Intent downloadIntent = new Intent( "com.example.kumpulanlaguminang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.example.kumpulanlaguminang.extra.FROM_URI", selectedItem.uri );
                            downloadIntent.putExtra( "com.example.kumpulanlaguminang.extra.AUTOPLAY", false );
                            startService(downloadIntent);
                        }
                        else
                            cacheService.downloadFile(selectedItem.uri);
                    }
                }
                break;
            case 13: // cancel download
                if ( playlist != null && cacheService != null )
                {
                    AudioItem selectedItem = playlist.itemAt( track );
                    if ( selectedItem != null )
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14: // select track
            case 15: // play
                playTrackAt(track);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause (if current track)
                // Acts only when the row is the current track of the list the service is playing;
                // other rows are ignored.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track) )
                {
                    audioService.playlistIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 17: // stop (if current track)
                if ( audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track) )
                {
                    audioService.playlistIndex = 0;
                    audioService.setPlayWhenReady(false);
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 18: // restart - if track is playing, it skips to start
                // The current track of the playing list is sought to 0 and its cached progress
                // reset; for any other row only the cached progress is reset, and that needs the
                // cache service.
                if ( audioService != null && playlist != null )
                {
                    boolean refreshPlaylist = false;
                    if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track) )
                    {
                        audioService.playlistIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if ( cacheService != null )
                            cacheService.setProgress(playlist.uriAt(track), 0);
                        refreshPlaylist = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setProgress(playlist.uriAt(track), 0);
                        refreshPlaylist = true;
                    }
                    if ( refreshPlaylist )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete cached track
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.itemAt( track );
                    if ( selectedItem != null )
                    {
                        if ( cacheService == null )
                        {
                            Intent deleteIntent = new Intent( "com.example.kumpulanlaguminang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.example.kumpulanlaguminang.extra.FROM_URI", selectedItem.uri );
                            startService(deleteIntent);
                        }
                        else
                            cacheService.deleteCache(selectedItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The controls stub has to be inflated before the buttons inside it can be found and wired
        // below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio506233_activity_title );

        // load music controls subview (it's a stub)
        {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated view keeps the id from its own layout.
                stub.setInflatedId(View.NO_ID);
                View subView = stub.inflate();
                if (subView == null)
                    stub.setVisibility(View.GONE);
            }
        }
        // wire up audio UI elements
        {
            if (playButton == null)
                playButton = findViewById(R.id.play);
            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
                pauseButton = findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);

            ImageButton prevButton, nextButton;
            prevButton = findViewById(R.id.prev);
            if (prevButton != null)
                prevButton.setOnClickListener(this);
            nextButton = findViewById(R.id.next);
            if (nextButton != null)
                nextButton.setOnClickListener(this);

            ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
                shuffleButton.setOnClickListener(this);
            ImageButton repeatButton = findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
                repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set theme color
        if (themeColor == -1)
            themeColor = ResourceHelper.getThemeColor(this);

        boolean trackInfoPending;
        if ( savedInstanceState != null )
        {
            // A restored in-progress fetch counts as pending info too; the flag later forces an
            // immediate playlist reload.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUri = savedInstanceState.getString("LastBad7Html" );
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( gettingTrackInfoItem != null )
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if ( intent != null )
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is already loading, as after a rotation, no second load starts; only the
        // refresh flags are recomputed on a fresh start and the spinner resumes when an expansion
        // is running.
        if ( ! Audio506233_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isResourceListed( this,
                    R.array.Audio506233_track_types,
                    R.array.Audio506233_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // reload immediately when track info is showing or pending, else accept a playlist up to a day old
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                // non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio506233/playlist_1";
                builder = builder.withResources( this, R.array.Audio506233_track_files, R.array.Audio506233_track_titles, R.array.Audio506233_track_descriptions, R.array.Audio506233_track_types );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // set the playlist on screen
                refreshPlaylistView();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.isResourceListed( this,
                        R.array.Audio506233_track_types,
                        R.array.Audio506233_track_files );
            }
            if ( Audio506233_PlaylistManager.isExpanding(this) )
                startProgressUpdates();
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto( this, findViewById(R.id.contentAdLayout) );

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();

        // Theme defaults apply until onToolbarSwatchReady supplies the real colours.
        updateColors(-1);
    }

    /**
     * Dialog 2 shows the fetched info and clears showingTrackInfo when closed. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the running fetch and removes the
     * dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch( id )
        {
            case 2: // show track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: // get track info (so we can show it)
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                } );
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when the playlist can be refreshed, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem( R.id.share );
            if ( share != null )
            {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                share.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
            menu.removeItem( R.id.share );

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If there is already a request to start the indeterminate progress, start it
            if(startProgressWhenReady)
                startProgressUpdates();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadInto( this, findViewById(R.id.contentAdLayout) );
    }

    /**
     * A running fetch is cancelled and the service reference dropped before the activity goes
     * away.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items return false, so they are passed on to the superclass after their mode is
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // The service's now-playing text and current uri take priority; without a playing
                // track the local current item is described; with neither, the app name is used.
                String text = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ( nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)) )
                        text = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasUri() )
                    {
                        if ( text.length() > 0 )
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.currentIndex() != -1 )
                {
                    text = describeTrack( playlist.getCurrentItem() );
                }
                if ( text.length() == 0 )
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor ) );
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text );
                startActivity( shareIntent );
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is stored each time the screen leaves the foreground, so
        // restoreListPosition can return to it.
        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the stored fields; dialog 3 starts the fetch for the pending
        // item.
        super.onPrepareDialog(id, dialog);

        switch( id )
        {
            case 2: // show track info
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView label;
                    String text;
                    text = trackInfoTitle;
                    if ( text == null || text.length() == 0 )
                        text = getString( R.string.track_has_no_title );
                    label = trackInfoView.findViewById( R.id.title_text );
                    if ( label != null )
                        label.setText( text );

                    // Each field has a heading, a divider and a text view, and all three are shown
                    // only when the value is non-empty, otherwise hidden with GONE so no blank row
                    // remains.
                    View heading;
                    View line;
                    heading = trackInfoView.findViewById( R.id.artist_heading );
                    line = trackInfoView.findViewById( R.id.artist_line );
                    label = trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( label != null )
                        {
                            label.setText( trackInfoArtist );
                            label.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( label != null )
                            label.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    label = trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( label != null )
                        {
                            label.setText( trackInfoAlbum );
                            label.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( label != null )
                            label.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    label = trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( label != null )
                        {
                            label.setText( trackInfoYear );
                            label.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( label != null )
                            label.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    label = trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( label != null )
                        {
                            label.setText( trackInfoShoutcast );
                            label.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( label != null )
                            label.setVisibility( View.GONE );
                    }
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    label = trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( label != null )
                        {
                            label.setText( trackInfoDescription );
                            label.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier could clip the saved offset.
                            if ( scrollView != null )
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( label != null )
                            label.setVisibility( View.GONE );
                    }
                }
                break;
            case 3: // get track info (so we can show it)
            {
                final AudioItem item = gettingTrackInfoItem;
                if ( item != null )
                {
                    // Streams are queried online unless the uri equals lastBadUri. In that case
                    // empty info is shown straight away.
                    if ( item.source.isStream() )
                    {
                        if ( isNewUri(item.uri) )
                        {
                            gettingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask( new TrackInfoMetadataCallback( this, item ) );
                            trackInfoTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                        else
                        {
                            mainHandler.post( new ShowTrackInfoRunnable( this, item ) );
                        }
                        break;
                    }
                    // get offline metadata
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoLoadedListener( this, item );
                    // Bundled tracks are read from assets and other tracks from their uri; both
                    // report to the same listener and failure runnable.
                    if ( item.isAsset() )
                    {
                        AssetMetadataTask task = new AssetMetadataTask( listener, new UnableToGetTrackInfoRunnable( this ) );
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder leaves the uri alone.
                            String pathName = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            task.execute( new AssetFileDescriptor[]{ getAssets().openFd( pathName ) } );
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if ( mainHandler != null )
                                mainHandler.post( new UnableToGetTrackInfoRunnable( this ) );
                        }
                        break;
                    }
                    FileMetadataTask task = new FileMetadataTask( listener, new UnableToGetTrackInfoRunnable( this ) );
                    trackInfoTask = task;
                    task.execute( new String[]{ item.uri } );
                    break;
                }
                // With no item to fetch, for example after the fetch ended, dialog 3 is removed on
                // the next main-thread turn.
                if ( mainHandler != null )
                    mainHandler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    } );
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Ticks the submenu entry matching the current mode; repeat modes other than ONE_TRACK and
        // ALL_TRACKS tick the off entry.
        MenuItem shuffleMode_menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMode_subMenu = shuffleMode_menuItem != null ? shuffleMode_menuItem.getSubMenu() : null;
        if (shuffleMode_subMenu != null)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            MenuItem shuffleMode_item;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                shuffleMode_item = shuffleMode_subMenu.findItem(R.id.shuffle_mode_off);
            else
                shuffleMode_item = shuffleMode_subMenu.findItem(R.id.shuffle_mode_on);
            if (shuffleMode_item != null)
                shuffleMode_item.setChecked(true);
        }
        MenuItem repeatMode_menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMode_subMenu = repeatMode_menuItem != null ? repeatMode_menuItem.getSubMenu() : null;
        if (repeatMode_subMenu != null)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            MenuItem repeatMode_item;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatMode_item = repeatMode_subMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatMode_item = repeatMode_subMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatMode_item = repeatMode_subMenu.findItem(R.id.repeat_mode_off);
                    break;
            }
            if (repeatMode_item != null)
                repeatMode_item.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Codes 1 to 3 are the menu types from checkStoragePermissionAndSet and map to
        // RingtoneManager's ringtone, notification and alarm types. A denial does nothing further.
        switch (requestCode)
        {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2: // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3: // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Pending values are cleared for every request code, whether granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed by status: EXPANDED
     * expands it again from resources, SAVED reloads the saved file accepting a copy up to a day
     * old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus cachedPlaylistStatus = Audio506233_PlaylistManager.readStatus(this);
            if ( cachedPlaylistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( cachedPlaylistStatus == PlaylistStatus.SAVED )
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate; the scroll offset is written only while the info dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( gettingTrackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem );
        outState.putString("LastBad7Html", lastBadUri );
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle );
        outState.putString("TrackInfoAlbum", trackInfoAlbum );
        outState.putString("TrackInfoArtist", trackInfoArtist );
        outState.putString("TrackInfoYear", trackInfoYear );
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString("TrackInfoDescription", trackInfoDescription );
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean("NeedRefreshAction", needRefreshAction );
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable );
        outState.putString("StatusText", statusText );
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * not bind or register twice, then refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // get service so we can play audio
        if ( ! serviceBound && ! bindPending )
        {
            bindPending = true;
            Intent intent = new Intent( "com.galvolix.kumpulanlaguminang.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.galvolix.kumpulanlaguminang.extra.PLAYER_TYPE", 0 );
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused bind stays false and is tried again
        // on the next start.
        if ( ! cacheBound )
            cacheBound = bindService( new Intent( "com.example.kumpulanlaguminang.AudioCache.action.START", null, this, AudioCacheService.class ),
                    cacheConnection, Context.BIND_AUTO_CREATE );

        // listen to status from the audio service
        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.galvolix.kumpulanlaguminang.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
        }

        // listen to status from the set ringtone service
        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.galvolix.kumpulanlaguminang.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
        }

        // listen to status from the playlist manager service
        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving it, cancels the cache sync, unbinds
     * both services and unregisters all receivers. View references are dropped so the next refresh
     * looks them up again, and the spinner is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable && ! Audio506233_PlaylistManager.isSaving(this) )
            savePlaylist();
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // A binding still on its way is unbound too.
        if ( serviceBound || bindPending )
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopProgressUpdates();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, but the primary colour is applied
     * in either case.
     */
    @Override
    protected
    void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        updateColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( ! "com.galvolix.kumpulanlaguminang.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.galvolix.kumpulanlaguminang.SetRingtoneService.ERROR".equals( action );
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local one and
     * is passed to the service; NOT_LOADED falls back to expanding from resources; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // match is taken before the local list is replaced: it is false without a service,
                // or when the service holds a list that is not the old local one. A service with
                // no list still counts as a match.
                boolean match = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) )
                    match = false;
                // restore repeat/shuffle
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio506233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded list, now carrying the current modes, is written back
                    // through the manager.
                    savePlaylist();
                    if ( match )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playlistIndex = 0;
                    }
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
                    {
                        // it's paused - not playing, so stop blinker
                        stopBlinker();
                    }
                }
                return;
            }
            if ( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
                return;
            }
            if ( "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean match = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) )
                    match = false;
                // restore repeat/shuffle
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio506233_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateModeIndicators();
                    if ( match )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playlistIndex = 0;
                    }
                }
                stopProgressUpdates();
                return;
            }
            if ( ! "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.galvolix.kumpulanlaguminang.Audio506233.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // valueOf requires the extra to be a PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI.
                    switch ( PlaylistStatus.valueOf( status ) )
                    {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the screen, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( ! isPlayingCurrentPlaylist() )
                return;
            if ( "com.galvolix.kumpulanlaguminang.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.galvolix.kumpulanlaguminang.extra.STATE" );
                // The extra must hold a PlayerState name, since valueOf throws on any other value.
                switch( AudioService.PlayerState.valueOf( stateName ) )
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // A stop clears a shown title but keeps the no_track text.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;
                    default:
                        break;
                }
                // always update list to display new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }
            if ( "com.galvolix.kumpulanlaguminang.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // Position defaults to 0 when the broadcast carries none.
                    int position = intent.getIntExtra( "com.galvolix.kumpulanlaguminang.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
                return;
            }
            if ( "com.galvolix.kumpulanlaguminang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.galvolix.kumpulanlaguminang.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track; a new text arriving while the service is stopped
                // and a real title shows is blanked instead.
                if ( text != null && text.length() != 0 )
                {
                    // clear the title if stopped
                    if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                        text = "";
                }
                else
                    text = getString( R.string.no_track );
                setTrackTitle( text );
                return;
            }
            // An error message replaces the title; TRACK_CHANGED leads to no change here.
            if ( ! "com.galvolix.kumpulanlaguminang.broadcast.TRACK_CHANGED".equals( action )
                    && "com.galvolix.kumpulanlaguminang.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.galvolix.kumpulanlaguminang.extra.ERROR_MESSAGE" );
                if ( message != null )
                    setTrackTitle( message );
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the activity's playlist and service fields
         * through it off the main thread.
         */
        Audio506233 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.cacheService != null )
            {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                // With the player bound, each track is checked against its cache record and the
                // player's current item; without it, only the stored files are checked.
                if ( activity.audioService != null )
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // Off this playlist, the current item is AudioItem.empty(), which sameAs
                    // compares each track against.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && ! isCancelled(); index++ )
                    {
                        AudioItem trackItem = activity.playlist.itemAt( index );
                        if ( trackItem != null )
                        {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.sameAs( currentItem );
                            if ( activity.cacheService.isTracked( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.cached )
                                {
                                    // A track marked cached whose file is gone, or whose storage
                                    // is unavailable, is marked incomplete; a DOWNLOADED track is
                                    // finished when its file exists and reset to NONE otherwise.
                                    if ( ! ( storageAvailable && activity.isCachedFilePresent( cacheItem.fileName ) ) )
                                    {
                                        activity.cacheService.setCompleted( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if ( storageAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        activity.cacheService.setCompleted( uri, true );
                                    else
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued downloads resume only while the network is up and only
                                // for downloadable non-stream tracks; a PLAYING or STREAMING mark
                                // left on a track that is no longer current becomes STOPPED.
                                if ( networkAvailable && status == CacheItem.CacheState.QUEUED )
                                {
                                    if ( trackItem.isDownloadable() && ! trackItem.source.isStream() )
                                        activity.cacheService.downloadFile( trackItem.uri );
                                }
                                else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
                                        && ( ! isCurrentPlaylist || ! isCurrentItem ) )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The track the player holds gets its live status from the service:
                            // streaming, playing or paused.
                            if ( isCurrentPlaylist && isCurrentItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                    else
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for ( int index = 0; index < count && ! isCancelled(); index++ )
                    {
                        AudioItem trackItem = activity.playlist.itemAt( index );
                        if ( trackItem != null )
                        {
                            String uri = trackItem.uri;
                            if ( activity.cacheService.isTracked( uri ) )
                            {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if ( cacheItem.cached )
                                {
                                    // continue skips the change flag when nothing had to be
                                    // corrected for this track.
                                    if ( storageAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        continue;
                                    activity.cacheService.setCompleted( uri, false );
                                }
                                else
                                {
                                    if ( cacheItem.status != CacheItem.CacheState.DOWNLOADED )
                                        continue;
                                    if ( storageAvailable && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        activity.cacheService.setCompleted( uri, true );
                                    else
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; rows are redrawn only when the sync was not cancelled and
            // changed at least one record.
            Boolean changed = (Boolean) result;
            if ( ! isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
