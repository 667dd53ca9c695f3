/*
 * Robolectric tests for the playlist screen Audio506233, its two playlist manager services and the
 * Playlist model. setUp registers one local receiver for every broadcast either manager can send
 * and keeps them in heard. deliver clears that list, starts a service intent and returns the first
 * answer, so each check reads only the reply to its own request. open builds the activity and
 * waits until the three shipped tracks are on screen. editFile changes saved files in place, which
 * tells a list loaded from disk apart from one rebuilt from resources.
 */
package com.galvolix.kumpulanlaguminang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the file in the app's private files directory that holds the screen's playlist; the
     * tests edit and age it to force either loading from disk or rebuilding.
     */
    private static final String FILE = "Audio506233_playlist.json";
    /**
     * Extra-name prefix of the first manager; assertHeard appends STATUS to it to read a
     * broadcast's status.
     */
    private static final String EXTRA = "com.galvolix.kumpulanlaguminang.PlaylistManager.extra.";
    private static final String SECOND_EXTRA = "com.example.kumpulanlaguminang.PlaylistManager.extra.";
    private static final List<String> SHIPPED = Arrays.asList("Tone A", "Tone C", "Tone E");

    private SystemPart system;
    /**
     * Every broadcast the receiver gets, in arrival order; deliver empties it before each request.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        system = new SystemPart();
        final IntentFilter filter = new IntentFilter();
        // Both managers' prefixes are listed, so an answer from either one lands in heard,
        // whichever manager a test talks to.
        for (String prefix : new String[]{Audio506233_PlaylistManager.getActionPrefix(),
                Audio505737_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private ActivityController<Audio506233> open() {
        final ActivityController<Audio506233> controller = Robolectric.buildActivity(Audio506233.class).setup();
        // Waits for the three shipped rows to be bound, then lets the remaining queued work finish
        // before the test looks at the screen.
        system.settleUntil(() -> rows(controller.get()).size() == SHIPPED.size());
        system.settle();
        return controller;
    }

    private static List<String> rows(final Audio506233 activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        // Reads the attached child views, so only rows already laid out are counted; with three
        // tracks that is the whole list.
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Replaces every occurrence of from in the whole UTF-8 text; writing the file renews its
     * modified time, so it counts as fresh unless the test ages it afterwards.
     */
    private void editFile(final String name, final String from, final String to) throws Exception {
        final File file = system.app.getFileStreamPath(name);
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void openSavesLoadsRefreshesAndReexpandsAStaleFile() throws Exception {
        ActivityController<Audio506233> controller = open();
        assertEquals(SHIPPED, rows(controller.get()));
        final File file = system.app.getFileStreamPath(FILE);
        // The first open is expected to save the expanded list, so the file must exist before the
        // screen is torn down.
        system.settleUntil(file::isFile);
        controller.pause().stop().destroy();
        system.settle();

        // After this edit a reopen shows Changed in row 0, proving the list came from the file
        // rather than from the resources.
        editFile(FILE, "Tone A", "Changed");
        controller = open();
        assertEquals("Changed", rows(controller.get()).get(0));

        final MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        controller.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item carries an action view; its removal marks the end
        // of the reload, after which the edited title is gone again.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        system.settleUntil(() -> MenuItemCompat.getActionView(refresh) == null);
        system.settle();
        assertEquals(SHIPPED, rows(controller.get()));
        controller.pause().stop().destroy();
        system.settle();

        editFile(FILE, "Tone A", "Changed");
        // Dates the file two days back (2 × 86400000 ms), so the next open rejects it as stale and
        // shows the shipped titles despite the edit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        controller = open();
        assertEquals(SHIPPED, rows(controller.get()));
        controller.pause().stop().destroy();
    }

    /**
     * Builds an explicit intent to the given manager class, whose action is that manager's prefix
     * plus "action." and the name, with no data.
     */
    private Intent to(final Class<?> manager, final String action) {
        final String prefix = manager == Audio506233_PlaylistManager.class
                ? Audio506233_PlaylistManager.getActionPrefix() : Audio505737_PlaylistManager.getActionPrefix();
        return new Intent(prefix + "action." + action, null, system.app, manager);
    }

    /**
     * Starts the intent and returns the first broadcast it brings.
     */
    private Intent deliver(final Intent intent) {
        // Cleared first so the wait below ends only on a broadcast caused by this intent; any
        // later broadcasts are ignored.
        heard.clear();
        system.app.startService(intent);
        system.settleUntil(() -> !heard.isEmpty());
        system.settle();
        return heard.get(0);
    }

    private static void assertHeard(final Intent broadcast, final String name, final String extra,
                                    final PlaylistStatus status) {
        // The action is passed as the failure message, so a failing check shows which broadcast
        // came instead.
        assertTrue(broadcast.getAction(), broadcast.getAction().endsWith("broadcast." + name));
        assertEquals(status.name(), broadcast.getStringExtra(extra + "STATUS"));
    }

    /**
     * Adds the resource arrays of the shipped tracks to an EXPAND intent.
     */
    private static Intent withTracks(final Intent expand, final String extra) {
        return expand.putExtra(extra + "FILES_RES_ID", R.array.Audio506233_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio506233_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio506233_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio506233_track_types);
    }

    /**
     * Each uri also serves as title and description, and every track has the asset type; with no
     * uris the result is an empty list whose id and name are both id.
     */
    private static Playlist tracks(final String id, final String... uris) {
        final String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, id).addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void managersReportMissingFilenamesAndStaleFiles() throws Exception {
        final Class<Audio506233_PlaylistManager> firstManager = Audio506233_PlaylistManager.class;
        // An empty filename on LOAD must end in an ERROR broadcast with ERROR_LOADING, that status
        // must stay readable afterwards, and the manager must no longer report loading.
        assertHeard(deliver(to(firstManager, "LOAD").putExtra(EXTRA + "FILENAME", "")), "ERROR", EXTRA,
                PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio506233_PlaylistManager.readStatus(system.app));
        assertFalse(Audio506233_PlaylistManager.isLoading(system.app));
        // SAVE on the first manager without any FILENAME extra fails with ERROR_SAVING.
        assertHeard(deliver(to(firstManager, "SAVE")), "ERROR", EXTRA, PlaylistStatus.ERROR_SAVING);
        assertFalse(Audio506233_PlaylistManager.isSaving(system.app));

        final Class<Audio505737_PlaylistManager> secondManager = Audio505737_PlaylistManager.class;
        assertHeard(deliver(to(secondManager, "LOAD")), "ERROR", SECOND_EXTRA, PlaylistStatus.ERROR_LOADING);
        assertFalse(Audio505737_PlaylistManager.isLoadingOrExpanding(system.app));
        Audio505737_PlaylistManager.setCurrentPlaylist(tracks("x", "a"));
        // Even with a current playlist set, an empty filename makes SAVE fail, and the stored
        // status follows.
        assertHeard(deliver(to(secondManager, "SAVE").putExtra(SECOND_EXTRA + "FILENAME", "")), "ERROR", SECOND_EXTRA,
                PlaylistStatus.ERROR_SAVING);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio505737_PlaylistManager.readStatus(system.app));

        // a file dated in the future counts as stale
        new Playlist.PlaylistLoader(tracks("x", "a")).save(system.app, "future.json");
        // One hour ahead of now (3600000 ms) against a one-day limit: the load answers
        // PLAYLIST_NOT_LOADED with STALE, so a date in the future is not taken as young.
        system.app.getFileStreamPath("future.json").setLastModified(System.currentTimeMillis() + 3600000L);
        assertHeard(deliver(to(firstManager, "LOAD").putExtra(EXTRA + "FILENAME", "future.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)), "PLAYLIST_NOT_LOADED", EXTRA, PlaylistStatus.STALE);
    }

    @Test
    public void secondManagerExpandsSavesLoadsAndCancels() throws Exception {
        final Class<Audio505737_PlaylistManager> secondManager = Audio505737_PlaylistManager.class;
        // A template with no tracks but with a group; expansion must fill in the tracks from the
        // resource arrays while keeping the group and the id seven.
        final Playlist template = tracks("seven");
        template.group = "songs";
        Audio505737_PlaylistManager.setCurrentPlaylist(template);
        // The player already holds a list with the same id, and the expanded list is expected to
        // replace it.
        AudioService.setPlaylist(tracks("seven", "old.wav"));
        final Intent expanded = deliver(withTracks(to(secondManager, "EXPAND"), SECOND_EXTRA));
        assertTrue(expanded.getAction().endsWith("broadcast.PLAYLIST_EXPANDED"));
        assertEquals("seven", expanded.getStringExtra(SECOND_EXTRA + "PLAYLIST_ID"));
        final Playlist current = Audio505737_PlaylistManager.getCurrentPlaylist();
        assertEquals("songs", current.group);
        assertEquals("Tone E", current.itemAt(2).title);
        // the running player takes the expanded list
        assertEquals(current, system.service(AudioService.class).getPlaylist());

        assertTrue(deliver(to(secondManager, "SAVE").putExtra(SECOND_EXTRA + "FILENAME", "seven.json")).getAction()
                .endsWith("broadcast.PLAYLIST_SAVED"));
        editFile("seven.json", "Tone E", "Changed");
        // Clearing the current playlist makes the following load the only source of the edited
        // title.
        Audio505737_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(deliver(Audio505737_PlaylistManager.createLoadIntent(system.app, "seven.json")).getAction()
                .endsWith("broadcast.PLAYLIST_LOADED"));
        assertEquals("Changed", Audio505737_PlaylistManager.getCurrentPlaylist().itemAt(2).title);

        // a CANCEL reaches a load that is still reading a large file
        final Playlist large = tracks("large", "a");
        // 4 << 20 = 4194304 characters in the description make the file large enough that reading
        // it is still under way when CANCEL arrives.
        final char[] filler = new char[4 << 20];
        Arrays.fill(filler, 'x');
        large.description = new String(filler);
        new Playlist.PlaylistLoader(large).save(system.app, "large.json");
        // Started without waiting, so the load is in progress when the CANCEL below is delivered.
        system.app.startService(Audio505737_PlaylistManager.createLoadIntent(system.app, "large.json"));
        assertHeard(deliver(to(secondManager, "CANCEL")), "ERROR", SECOND_EXTRA, PlaylistStatus.CANCELLED_LOADING);
        // The cancelled load leaves the earlier list in place, edited title included.
        assertEquals("Changed", Audio505737_PlaylistManager.getCurrentPlaylist().itemAt(2).title);
    }

    @Test
    public void firstManagerHandsTheExpandedListToTheRunningPlayer() {
        // The activity class name is used as the id of both lists, so the player's list and the
        // expanded one match by id.
        final String id = Audio506233.class.getName();
        AudioService.setPlaylist(tracks(id, "old.wav"));
        Audio506233_PlaylistManager.setCurrentPlaylist(tracks(id));
        assertTrue(deliver(withTracks(to(Audio506233_PlaylistManager.class, "EXPAND"), EXTRA)).getAction()
                .endsWith("broadcast.PLAYLIST_EXPANDED"));
        assertEquals("Tone E", system.service(AudioService.class).getPlaylist().itemAt(2).title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        final ActivityController<Audio506233> controller = open();
        controller.get().showTrackInfo(new AudioItem("tone_c.wav", "Tone C", "", AudioItem.Source.ASSET), null);
        system.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.recreate();
        system.settleUntil(() -> rows(controller.get()).size() == SHIPPED.size());
        // The flag recording an open track info dialog survives recreation.
        assertTrue(controller.get().showingTrackInfo);
        // the framework shows a managed dialog again after recreation; Robolectric's showDialog does not
        controller.get().showDialog(2);
        // The rebuilt dialog shows the title of the track picked before recreation.
        assertEquals("Tone C", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()
                .toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void playlistRules() throws Exception {
        // Four uris with four types, titles for all and no descriptions; the build keeps three
        // tracks and the third is c, so the track of type video is left out.
        final Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"a", "b", "v", "c"}, new String[]{"A", "B", "V", "C"}, new String[0],
                new String[]{"asset", "url", "video", "stream"}).build();
        assertEquals(3, list.size());
        assertEquals("c", list.uriAt(2));

        // Index 2 is the last track: under the default repeat mode a completed last track does not
        // advance and stays at 2, while a manual step wraps to 0.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.currentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        // ONE_TRACK repeats on completion (stays at 0, returns true), but a manual step still
        // moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.currentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.currentIndex());
        // ALL_TRACKS wraps from the last track to 0 on completion, and previous from 0 goes back
        // to the last, 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.currentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.currentIndex());

        // Three manual steps in shuffle mode visit every index once; previous then steps back
        // along the shuffled order to the second index visited.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final List<Integer> visited = new ArrayList<>();
        for (int step = 0; step < 3; step++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(list.currentIndex());
        }
        assertTrue(visited.containsAll(Arrays.asList(0, 1, 2)));
        list.previous();
        assertEquals(visited.get(1), Integer.valueOf(list.currentIndex()));

        final Playlist reversed = tracks("id", "c", "b", "a");
        // isSameAs compares ids only: an empty list with the same id matches, the same tracks
        // under another id do not. matches also needs the same uris in the same order;
        // hasSameItems ignores order and id but not the number of tracks.
        assertTrue(reversed.isSameAs(tracks("id")) && !reversed.isSameAs(tracks("other", "c", "b", "a")));
        assertTrue(reversed.matches(tracks("id", "c", "b", "a")) && !reversed.matches(tracks("id", "a", "b", "c")));
        assertTrue(reversed.hasSameItems(tracks("x", "a", "b", "c")) && !reversed.hasSameItems(tracks("id", "a", "b")));

        new Playlist.PlaylistLoader(reversed).save(system.app, "r.json");
        // Relies on the saved JSON writing "title":"b" with no spaces; the edit changes only the
        // title of the middle track, whose uri stays b.
        editFile("r.json", "\"title\":\"b\"", "\"title\":\"Bee\"");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(system.app, "r.json");
        final Playlist read = loader.readPlaylist(system.app);
        // The read list still matches, so matches does not compare titles, while the new title is
        // read back.
        assertTrue(read.matches(reversed));
        assertEquals("Bee", read.itemAt(1).title);
    }
}
