/*
 * Drives the audio cache end to end under Robolectric, with tracks served by a loopback HTTP
 * server. The server answers each track path with a block of random bytes, a 404, an HTML page or
 * a slowly trickled stream. The tests reach the cache through the screen's context menu, through
 * intents to the service and by direct calls. setUp clears the registered cache maps and starts
 * the server before each test, and tearDown settles SystemPart before stopping the server. Saved
 * map files are checked by copying them and loading the copy with AudioCacheLoader. The last test
 * exercises AudioCacheMap on its own.
 */
package com.galvolix.kumpulanlaguminang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads into the audio cache from the screen and by intent, the cache map files, and the
 * cache sync. The tracks are served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.example.kumpulanlaguminang.";

    /**
     * The body of every complete track: 100000 bytes, filled from a fixed seed so each run serves
     * the same content and a downloaded file can be compared byte for byte.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Runs the server's handlers; a cached pool lets the slow stream hold one thread while other
     * requests are answered. It is shut down in tearDown.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String[] uris;
    private SystemPart system;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Robolectric reports this state to any code that asks Environment for it; it is set
        // before the service is obtained below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers null for every map file name these tests use, so a map that an earlier test
        // left in this static registry is not picked up.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "x.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        new Random(1).nextBytes(audio);
        // Port 0 asks for any free port on the loopback address; the actual port is read back when
        // the base address is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        // Answers by path: /missing.mp3 gets a 404 with no body, /page.mp3 a small HTML page, and
        // every other path the random bytes as audio/mpeg. /slow.mp3 first gets 1000-byte parts
        // before those bytes.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                final boolean html = path.equals("/page.mp3");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 sends a chunked body, so the client knows the size only after
                // reading to the end.
                exchange.sendResponseHeaders(200, 0);
                // 500 parts of 1000 bytes, 20 ms apart, keep the slow download running for at
                // least ten seconds. That is long enough to cancel it after its temporary file has
                // grown.
                for (int part = 0; path.equals("/slow.mp3") && part < 500; part++) {
                    out.write(audio, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
                out.write(html ? "<html></html>".getBytes() : audio);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The rows on screen follow this order: 0 a complete track, 1 the slow stream, 2 the 404,
        // 3 the HTML page. The tests address rows by these indices.
        uris = new String[] {base + "a.mp3", base + "slow.mp3", base + "missing.mp3", base + "page.mp3"};
        system = new SystemPart();
        // The assertions read state from this instance after the screen or an intent acted, so
        // they rely on those reaching the same service.
        cache = system.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // No background work of this test may reach into the next one.
        system.settle();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Saves a playlist of the four uris, with the uris also as titles and every type url, under
     * the file name the screen loads. It then starts the screen and waits for four rows, the first
     * titled by its uri, so the saved list is the one shown.
     */
    private ActivityController<Audio506233> open() throws IOException {
        final String[] types = {"url", "url", "url", "url"};
        final Playlist playlist = new Playlist.PlaylistBuilder("Audio506233", "test").addTracks(uris, uris, uris, types).build();
        new Playlist.PlaylistLoader(playlist).save(system.app, "Audio506233_playlist.json");
        final ActivityController<Audio506233> controller = Robolectric.buildActivity(Audio506233.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.recycler);
        system.settleUntil(() -> list.getChildCount() == 4
                && uris[0].equals(((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString()));
        // A final settle lets work started by the first layout finish before the test acts.
        system.settle();
        return controller;
    }

    /**
     * Chooses the context menu entry of the group that the row's long press offers.
     */
    private void choose(final Audio506233 activity, final int group, final int row) {
        // The row view fills this builder as a long press would. The first entry whose group id
        // matches is handed to the activity, and a group with no entry fails the test.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            final MenuItem item = menu.getItem(index);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for row " + row);
    }

    /**
     * Where the service places the finished download of the uri; tests check its presence and
     * content.
     */
    private File file(final String uri) {
        return new File(cache.getFilePath(uri));
    }

    /**
     * Loads a map file through AudioCacheLoader under a name the service does not use.
     */
    private AudioCacheMap reload(final String fileName) throws IOException {
        final File copy = system.app.getFileStreamPath("copy.dat");
        // Files.copy refuses to overwrite an existing target, so a copy left by an earlier call is
        // deleted first.
        copy.delete();
        Files.copy(system.app.getFileStreamPath(fileName).toPath(), copy.toPath());
        // Clearing this registry entry lets the wait below see only the map that the loader
        // registers.
        AudioCacheService.registerCache("copy.dat", null);
        system.app.startService(new Intent(system.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "copy.dat"));
        system.settleUntil(() -> AudioCacheService.getCache("copy.dat") != null);
        return AudioCacheService.getCache("copy.dat");
    }

    /**
     * A download chosen from row 0's menu must land in the cache directory with the served bytes.
     * After the screen stops, the saved map must hold it under the same path. Once the file is
     * deleted, restarting the screen must drop the entry.
     */
    @Test
    public void downloadIsStoredSavedAndFollowsTheDisk() throws Exception {
        final ActivityController<Audio506233> controller = open();
        choose(controller.get(), 12, 0);
        system.settleUntil(() -> cache.isCached(uris[0]));
        assertEquals(new File(cache.getCacheDirectory()), file(uris[0]).getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file(uris[0]).toPath()));

        // The test expects pausing and stopping the screen to write audio_cache.dat, which reload
        // then reads back.
        controller.pause().stop();
        system.settle();
        final AudioCacheMap saved = reload("audio_cache.dat");
        assertTrue(saved.isCached(uris[0]));
        assertEquals(file(uris[0]).getPath(), saved.getFilePath(uris[0]));

        // the cache sync on the next start finds the file gone
        assertTrue(file(uris[0]).delete());
        controller.restart();
        system.settleUntil(() -> !cache.isCached(uris[0]));
    }

    /**
     * The group 11 entry must start PLAY only after the file exists and then play track 0. A
     * second choice of a cached track must play with no download. The group 19 entry must delete
     * the file and leave the item uncached and READY.
     */
    @Test
    public void downloadAndPlayPlaysOnceTheFileIsThereAndDeleteRemovesIt() throws Exception {
        final Audio506233 activity = open().get();
        choose(activity, 11, 0);
        Intent play = null;
        // Started services are delivered by hand. Each round idles the main looper, checks every
        // started intent for PLAY (asserting that the file is already there when it appears), then
        // delivers them. 1000 rounds of 10 ms give the download about ten seconds.
        for (int round = 0; play == null && round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started : shadowOf(system.app).getAllStartedServices()) {
                if ("com.galvolix.kumpulanlaguminang.audio.action.PLAY".equals(started.getAction())) {
                    play = started;
                    assertTrue(file(uris[0]).exists());
                }
            }
            system.deliverStartedServices();
            Thread.sleep(10);
        }
        assertNotNull("no PLAY intent", play);
        assertEquals(0, play.getIntExtra("com.galvolix.kumpulanlaguminang.extra.TRACK_INDEX", -1));
        final AudioService player = system.service(AudioService.class);
        system.settleUntil(() -> player.isPlaying() && uris[0].equals(player.getCurrentItem().uri));

        // a track already in the cache plays at once
        system.app.startService(new Intent(player.getStopAction(), null, system.app, AudioService.class));
        system.settleUntil(() -> !player.hasTrack());
        choose(activity, 11, 0);
        system.settleUntil(player::isPlaying);
        assertTrue("no download, no download notification", shadowOf(cache).isForegroundStopped());

        final File downloaded = file(uris[0]);
        choose(activity, 19, 0);
        system.settle();
        assertFalse(downloaded.exists());
        assertFalse(cache.getItem(uris[0]).cached);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uris[0]).status);
    }

    /**
     * Cancelling the slow download after its temporary file has data must leave no file for row 1.
     * Downloading the 404 and the HTML page must likewise leave no file for rows 2 and 3. Both
     * failures end in ERROR and broadcast their causes.
     */
    @Test
    public void cancelledAndFailedDownloadsLeaveNoFile() throws Exception {
        final List<String> errors = new ArrayList<>();
        // The receiver collects the FILE extra of each ERROR broadcast. Empty values are dropped
        // before the check, which expects exactly two in order: the 404 first, then the HTML page.
        final IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                errors.add(intent.getStringExtra(PREFIX + "extra.FILE"));
            }
        }, filter);
        final Audio506233 activity = open().get();
        choose(activity, 12, 1);
        // Waiting for data in the temporary file makes sure the cancel reaches a download that is
        // under way.
        system.settleUntil(() -> new File(cache.getTempPath(uris[1])).length() > 0);
        choose(activity, 13, 1);
        system.settleUntil(() -> cache.getItem(uris[1]).status == CacheItem.CacheState.CANCELLED);

        choose(activity, 12, 2);
        choose(activity, 12, 3);
        system.settle();
        for (int row = 1; row < 4; row++) {
            assertFalse(file(uris[row]).exists() || new File(cache.getTempPath(uris[row])).exists());
        }
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uris[2]).status);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uris[3]).status);
        errors.removeIf(String::isEmpty);
        assertTrue(errors.toString(), errors.size() == 2 && errors.get(0).contains("404") && errors.get(1).contains("text/html"));
    }

    /**
     * Works the service by intents and direct calls alone, with no screen. It covers a download,
     * saving only on change, a delete, a change made during a save, and a deletion that finishes
     * after onDestroy.
     */
    @Test
    public void intentsToTheUnboundServiceDownloadDeleteAndSaveOnlyChanges() throws Exception {
        final File saved = system.app.getFileStreamPath("x.dat");
        // ONLY_IF_CHANGED is set, so the test expects the map file to be written only when the map
        // changed since the last save.
        final Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, system.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "x.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        system.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, system.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uris[0]));
        system.settleUntil(() -> cache.isCached(uris[0]));
        final File downloaded = file(uris[0]);
        assertTrue(downloaded.exists());

        system.app.startService(save);
        system.settleUntil(saved::exists);
        // With no change since the last save, the second save must not write the deleted file
        // again.
        assertTrue(saved.delete());
        system.app.startService(save);
        system.settle();
        assertFalse(saved.exists());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        system.app.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, system.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uris[0]));
        system.settleUntil(() -> !downloaded.exists() && !cache.isCached(uris[0]));
        system.app.startService(save);
        system.settleUntil(saved::exists);
        assertFalse(reload("x.dat").isCached(uris[0]));

        // a change made while a save runs is saved by the next one
        assertTrue(saved.delete());
        // The sleeps place the two status changes around the save started by calling
        // onStartCommand directly, so the ERROR change can fall while that save runs.
        Thread.sleep(5);
        cache.setStatus(uris[0], CacheItem.CacheState.QUEUED);
        cache.onStartCommand(save, 0, 0);
        Thread.sleep(5);
        cache.setStatus(uris[0], CacheItem.CacheState.ERROR);
        system.settle();
        // The file written by the overlapping save is removed, so a file that exists afterwards
        // can only come from the next save.
        assertTrue(saved.delete());
        system.app.startService(save);
        system.settle();
        assertTrue("the change made while saving is saved", saved.exists());
        assertEquals(CacheItem.CacheState.ERROR, reload("x.dat").getItem(uris[0]).status);

        // a deletion that ends after the service is gone is recorded in its map
        cache.downloadFile(uris[0]);
        system.settleUntil(() -> cache.isCached(uris[0]));
        final File again = file(uris[0]);
        final AudioCacheMap map = AudioCacheService.getCache("x.dat");
        // deleteCache must return true here. The map fetched before onDestroy must still lose the
        // entry, and the file must be gone, once everything settles.
        assertTrue(cache.deleteCache(uris[0]));
        cache.onDestroy();
        system.settle();
        assertFalse(again.exists() || map.isCached(uris[0]));
    }

    /**
     * Two downloads start while a.dat is the map file, one good and one failing with 404. After
     * switching to b.dat, the new map must not track the uri, while a.dat must mark it cached with
     * an existing file.
     */
    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        cache.setAudioFile("a.dat");
        cache.downloadFile(uris[0]);
        cache.downloadFile(uris[2]);
        cache.setAudioFile("b.dat");
        system.settle();
        assertFalse(cache.isTracked(uris[0]));
        final AudioCacheMap recorded = reload("a.dat");
        assertTrue(recorded.isCached(uris[0]));
        assertTrue(new File(recorded.getFilePath(uris[0])).exists());
        // the failed download ends too, and with it the download notification
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Built with 2 and a listener that records each removal. Adding a third key must drop k1,
     * delete its file and report it once with the flag true.
     */
    @Test
    public void mapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        final File first = new File(map.newFilePath("k1"));
        first.getParentFile().mkdirs();
        assertTrue(first.createNewFile());
        map.setPath("k1", first.getPath());
        // getFilePath maps the item's stored file name back to the full path given to setPath.
        assertEquals(first.getPath(), map.getFilePath(map.getItem("k1").fileName));
        map.setStatus("k2", CacheItem.CacheState.QUEUED);
        map.setStatus("k3", CacheItem.CacheState.QUEUED);
        assertFalse(map.isTracked("k1") || first.exists());
        assertEquals("[k1 true]", deleted.toString());
    }
}
