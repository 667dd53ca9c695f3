/*
 * Tests the track info action (menu group 6) on the Audio506233 screen against a playlist of eight
 * rows: an asset, a missing asset, a file, a missing file and four streams. A local HttpServer
 * answers the status page from the volatile page field and counts requests in hits. A test can
 * therefore change the answer between calls and see whether the app asked again. Tags come from
 * shadow retriever registrations made before open() builds the screen.
 */
package com.galvolix.kumpulanlaguminang;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (context group 6) through the screen: tags of assets and files, the status of a
 * SHOUTcast server on 127.0.0.1, and the failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The tests read these fields as: 12 listeners, status 1 (Online; 0 gives Offline), peak 30,
     * maximum 100, 7 unique and 128 kbps, with the trailing title keeping its own commas.
     */
    private static final String OK_PAGE = "<html><body>12,1,30,100,7,128,Song, with, commas</body></html>";
    /**
     * Read in this order; hidden fields are skipped, so the expected strings list only what a
     * track has.
     */
    private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    /**
     * Requests for any path.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * What the server answers on /7.html: a page, "" for an empty body, "drop" to close the
     * connection unanswered, or "404".
     */
    private volatile String page = OK_PAGE;
    private HttpServer server;
    private SystemPart system;
    private Audio506233 activity;
    private File song;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the radio URLs are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read once, so a change made by the test during a request cannot mix two answers.
            final String answer = page;
            hits.incrementAndGet();
            if (!"/7.html".equals(exchange.getRequestURI().getPath()) || "404".equals(answer)) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"drop".equals(answer)) {
                final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // This header is the source of "Pop" in the expected stream info.
                exchange.getResponseHeaders().set("icy-genre", "Pop");
                // A length of -1 sends no body, which is how the empty answer is served.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        system = new SystemPart();
        // Its tags come from the shadow retriever registrations, not from these bytes.
        song = new File(system.app.getFilesDir(), "song.mp3");
        try (OutputStream out = new FileOutputStream(song)) {
            out.write(new byte[64]);
        }
        // The playlist holds /radio0 to /radio3, but the server answers only /7.html, so the
        // status page is requested there on the same host and port.
        final String radio = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
        // The row index equals the menu item id used by info(): 0 is the asset, 1 the missing
        // asset, 2 the file, 3 the missing file (song path plus x), and 4 to 7 the streams.
        final Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[]{"tone_a.wav", "none.wav", song.getPath(), song.getPath() + "x",
                        radio + "0", radio + "1", radio + "2", radio + "3"},
                new String[]{"Tone A", "None", "Song", "Gone", "Radio 0", "Radio 1", "Radio 2", "Radio 3"},
                new String[]{"Asset", "", "File", "", "Live", "Live", "Live", "Live"},
                new String[]{"asset", "asset", "file", "file", "stream", "stream", "stream", "stream"}).build();
        new Playlist.PlaylistLoader(playlist).save(system.app, "Audio506233_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void open() {
        // Called after each test's shadow registrations, so the screen sees them.
        activity = Robolectric.buildActivity(Audio506233.class).setup().get();
        system.settle();
    }

    /**
     * Asks for a row's track info and returns the visible fields of the dialog, joined by " | ",
     * or the text of the toast shown instead. The dialog is closed with its OK button and removed,
     * as Robolectric prepares a managed dialog only when it creates it.
     */
    private String info(final int row) {
        // Only a toast shown after this count answers this call.
        final int toasts = ShadowToast.shownToastCount();
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        system.settleUntil(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        if (ShadowToast.shownToastCount() > toasts) {
            return "toast: " + ShadowToast.getTextOfLatestToast();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final StringBuilder text = new StringBuilder();
        for (int id : FIELDS) {
            final TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drops managed dialog 2, so the next call creates and fills a fresh one.
        activity.removeDialog(2);
        return text.toString();
    }

    @Test
    public void assetAndFileShowTheirTags() {
        // Assets are read through a file descriptor; every descriptor names the same source here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elly Kasim");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Minang");
        open();

        // Album is hidden for the asset, and artist and year for the file, because only those tags
        // were registered.
        assertEquals("Tone A | Elly Kasim | 1975 | Asset", info(0));
        assertEquals("Song | Minang | File", info(2));
    }

    @Test
    public void unreadableAssetOrFileShowsToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()),
                new IllegalArgumentException("not audio"));
        open();

        // Rows 1 and 3 have no source at all; row 2 exists, but its registered exception makes
        // reading fail.
        assertEquals("missing asset", "toast: Unable to get track info", info(1));
        assertEquals("missing file", "toast: Unable to get track info", info(3));
        assertEquals("unreadable file", "toast: Unable to get track info", info(2));
    }

    @Test
    public void streamShowsServerStatus() {
        open();

        assertEquals("Radio 0\n\nPop | Online\nListeners: 12 (7 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps | Live", info(4));
        // Setting the status field to 0 turns Online into Offline, which shows the good page is
        // fetched again.
        page = page.replace(",1,30,", ",0,30,");
        assertEquals("Radio 0\n\nPop | Offline\nListeners: 12 (7 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps | Live", info(4));
    }

    @Test
    public void failedStatusShowsTitleAloneAndOnlyBadPagesAreNotAskedAgain() {
        final String[] answers = {"<html><body>Server is busy</body></html>", "", "drop", "404"};
        // A page that arrives without usable numbers, or empty, is not requested again; a dropped
        // connection or a 404 is.
        final boolean[] askedAgain = {false, false, true, true};
        open();

        for (int index = 0; index < answers.length; index++) {
            // The title and description alone, with the status field hidden.
            final String alone = "Radio " + index + " | Live";
            page = answers[index];
            assertEquals(answers[index], alone, info(4 + index));
            // Restoring the good page and counting requests shows whether the second call reached
            // the server and whether its text changed.
            page = OK_PAGE;
            final int asked = hits.get();
            final String again = info(4 + index);
            assertEquals(answers[index], askedAgain[index], hits.get() > asked);
            assertEquals(answers[index], askedAgain[index], !again.equals(alone));
        }
    }
}
