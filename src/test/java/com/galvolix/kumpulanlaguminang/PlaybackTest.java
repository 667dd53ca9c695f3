/*
 * Tests playback through the Audio506233 screen under Robolectric. Rows, buttons, context entries
 * and options are driven directly, and SystemPart then settles so the service's work and
 * broadcasts reach the screen before the asserts. Without a saved playlist the screen lists three
 * resource tones, Tone A, C and E, each five seconds long. Idling the main looper advances their
 * simulated playback. Some tests save a playlist file first or call AudioService's static methods
 * directly.
 */
package com.galvolix.kumpulanlaguminang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback and the share item: the screen drives AudioService and follows its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PLAY = "com.galvolix.kumpulanlaguminang.audio.action.PLAY";
    private static final String EXTRA = "com.galvolix.kumpulanlaguminang.extra.";

    private SystemPart system;
    private Audio506233 activity;

    @Before
    public void setUp() {
        AudioService.setPlaylist(null); // the playlist is static and outlives a test
        system = new SystemPart();
    }

    /**
     * setup creates, starts and resumes the screen; the settle lets its first loading finish.
     */
    private void open(final Intent intent) {
        activity = Robolectric.buildActivity(Audio506233.class, intent).setup().get();
        system.settle();
    }

    private AudioService service() {
        return system.service(AudioService.class);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        system.settle();
    }

    private void tapRow(final int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        system.settle();
    }

    /**
     * The item's id is the row index and its group id picks the entry, matching how the tests
     * address rows.
     */
    private void context(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        system.settle();
    }

    private void option(final int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        system.settle();
    }

    /**
     * Moving the main looper's clock forward also moves simulated playback, so a track can be made
     * to reach its end.
     */
    private void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.settle();
    }

    /**
     * A saved playlist of the screen, loaded on open instead of the resource tracks.
     */
    private void savePlaylist(final String[] files, final String[] titles, final String[] types) throws IOException {
        final Playlist playlist = new Playlist.PlaylistBuilder(Audio506233.class.getName(), "Audio506233/playlist_1")
                .addTracks(files, titles, new String[0], types).build();
        new Playlist.PlaylistLoader(playlist).save(system.app, "Audio506233_playlist.json");
    }

    /**
     * Before anything plays, the title reads "No track". A tapped row plays at once, with its
     * length shown and pause in place of play. Context groups 15 and 14 switch the playing track,
     * and group 14 on row 0 sets the current index to 0.
     */
    @Test
    public void tappingRowOrPlayEntryPlaysTrackAndScreenFollows() {
        open(new Intent());
        assertEquals("No track", text(R.id.track_title));

        tapRow(1);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(service().isPlaying());

        context(15, 2);
        assertEquals("Tone E", text(R.id.track_title));
        context(14, 0);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service().getPlaylist().currentIndex());
    }

    /**
     * idle(2000) moves two seconds into Tone A, so a position of at least 2000 ms after play shows
     * that it resumed. Next from Tone A gives Tone C, and two prevs wrap from the first row to the
     * last.
     */
    @Test
    public void pausePlayNextPrevAndStopActOnThePlayer() {
        open(new Intent());
        tapRow(0);
        idle(2000);

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue("resumed, not restarted", service().getPosition() >= 2000);

        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("first wraps to last", "Tone E", text(R.id.track_title));

        context(16, 0); // not the current track: ignored
        assertTrue(service().isPlaying());
        context(16, 2);
        assertTrue(service().isPaused());
        context(15, 2);
        assertTrue(service().isPlaying());
        // Group 17 on the playing row leaves the service ready, shows play and clears the title.
        context(17, 2);
        assertTrue(service().isReady());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));

        tapRow(1);
        // Stopping through the options menu resets the shown time to 0:00.
        option(R.id.stop);
        assertTrue(service().isReady());
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * While the service holds another list, next and prev only move the marked row and nothing
     * plays. Play then starts the marked row, Tone C, and the service takes this screen's list.
     */
    @Test
    public void prevAndNextMoveTheMarkedRowWhileAnotherListPlays() {
        final Playlist other = new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {"tone_e.wav"}, new String[] {"Other"}, new String[0], new String[] {"asset"})
                .build();
        AudioService.setPlaylist(other);
        open(new Intent());

        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue("nothing plays", service().isReady());
        assertEquals(other, service().getPlaylist());
        click(R.id.play);
        assertEquals("play starts the marked row", "Tone C", text(R.id.track_title));
        assertEquals(Audio506233.class.getName(), service().getPlaylist().id);
    }

    /**
     * A user seek to 3000 shows 0:03 and moves the player there. Group 18 returns to 0:00, so
     * after 3 s the five-second track still plays and after 5.1 s in total the next one has
     * started.
     */
    @Test
    public void userSeekMovesThePlayerAndRestartGoesBackToStart() {
        open(new Intent());
        tapRow(0);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        system.settle();
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, service().getPosition() / 1000);

        context(18, 0);
        assertEquals("0:00", text(R.id.time_current));
        idle(3000);
        assertEquals("restarted, so not yet at its end", "Tone A", text(R.id.track_title));
        idle(2100);
        assertEquals("Tone C", text(R.id.track_title));
    }

    /**
     * Shuffle turns on and repeat steps from off to single to all, each with a toast. A reopened
     * screen starts from those modes, so the next presses turn shuffle off and take repeat from
     * all back to off.
     */
    @Test
    public void shuffleAndRepeatButtonsToggleToastAndPersist() {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /**
     * idle(5100) lets a five-second track end. With repeat off, row 0 moves on to Tone C and the
     * last row leaves the service ready. Repeat single keeps Tone C playing, and repeat all wraps
     * from the last row to Tone A.
     */
    @Test
    public void finishedTrackMovesOnPerRepeatMode() {
        open(new Intent());
        tapRow(0);
        idle(5100);
        assertEquals("Tone C", text(R.id.track_title));

        tapRow(2);
        idle(5100);
        assertTrue("last track ends the list", service().isReady());
        assertTrue(shown(R.id.play));

        option(R.id.repeat_mode_single);
        tapRow(1);
        idle(5100);
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(service().isPlaying());

        option(R.id.repeat_mode_all);
        tapRow(2);
        idle(5100);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void failingTrackShowsTheErrorAsTitle() throws IOException {
        savePlaylist(new String[] {"tone_a.wav", "/sdcard/lost.mp3"}, new String[] {"Tone A", "Lost Song"},
                new String[] {"asset", "file"});
        // ShadowMediaPlayer throws for this path, so playing row 1 fails. The title then shows the
        // error, play returns and the service holds no track, yet another row still plays
        // afterwards.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/lost.mp3"), new IOException("gone"));
        open(new Intent());

        tapRow(1);
        assertEquals("Unable to play Lost Song", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(service().hasTrack());
        tapRow(0);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 2 in the starting intent must play the third row at once.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void shareWhilePlayingSendsNowPlayingTextAndUri() {
        open(new Intent());
        tapRow(1);
        option(R.id.share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the now-playing text followed by the track's path.
        assertEquals("Listening to Tone C tone_c.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Only a new version with the playing list's id replaces it. The expanded template and the
     * list with another id leave the three-track list in place. Version v2 is taken, with Tone C
     * found at index 0 and still playing.
     */
    @Test
    public void newVersionOfThePlayingListKeepsTheCurrentTrack() {
        open(new Intent());
        tapRow(1);
        final String id = Audio506233.class.getName();
        final String[] types = {"asset", "asset"};
        AudioService.notifyPlaylistExpanded(new Playlist.PlaylistBuilder(id, "template").build());
        AudioService.updatePlaylist(new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[] {"tone_c.wav", "x.wav"}, new String[2], new String[0], types).build());
        system.settle();
        assertEquals("neither a template nor another list is taken", 3, service().getPlaylist().size());

        final Playlist version = new Playlist.PlaylistBuilder(id, "v2")
                .addTracks(new String[] {"tone_c.wav", "tone_a.wav"}, new String[2], new String[0], types).build();
        AudioService.updatePlaylist(version);
        system.settle();
        assertEquals(version, service().getPlaylist());
        assertEquals(0, version.currentIndex());
        assertEquals(AudioService.PlayerState.Playing, version.playerState);
    }

    /**
     * The service holds no list, so PLAY carries a pending load intent for the saved playlist. The
     * service must load it and then play index 1, Tone C.
     */
    @Test
    public void playWithLoadIntentLoadsTheMissingPlaylistThenPlays() throws IOException {
        savePlaylist(new String[] {"tone_a.wav", "tone_c.wav"}, new String[] {"Tone A", "Tone C"},
                new String[] {"asset", "asset"});
        final Intent load = Audio506233_PlaylistManager.createLoadIntent(system.app, "Audio506233_playlist.json");
        final Intent play = new Intent(PLAY, null, system.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio506233.class.getName())
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio506233_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(system.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        system.app.startService(play);
        system.settleUntil(() -> service().isPlaying());
        assertEquals("Tone C", service().getNowPlayingText());
        assertEquals(Audio506233.class.getName(), service().getPlaylist().id);
    }
}
