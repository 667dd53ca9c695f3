package com.galvolix.kumpulanlaguminang;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the shuffle and repeat modes, and the
 * descriptive fields that a playlist file keeps. Rows are shown in list order; in SHUFFLE mode
 * next and previous follow a random order of the same tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a press of next; COMPLETED is a track that played to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random = new Random();

    public String id;
    public String name;
    public String description;
    public long created;
    public String creator;
    public long updated;
    public String group;
    public PlaylistSource source;
    public String category;
    public int order;
    /**
     * Asset folder of the tracks; null or empty when they lie at the top of the assets.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private final List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Starts a new random sequence for the shuffles that follow.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when the track files and types resource arrays list the same, non-zero number of
     * tracks, so the playlist can be built again from them.
     */
    public static boolean isResourceListed(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        return files.length > 0 && files.length == types.length;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(final int index) {
        final AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list means no current track.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return itemAt(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).sameAs(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).uri.equals(uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The same playlist: both have the same id.
     */
    public boolean isSameAs(final Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            if (!items.get(index).sameAs(other.items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, in any order.
     */
    public boolean hasSameItems(final Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random order for next and previous in SHUFFLE mode.
     */
    public void shuffle() {
        shuffleOrder.clear();
        for (int index = 0; index < items.size(); index++) {
            shuffleOrder.add(index);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the track that follows. A completed track is played again under ONE_TRACK. Past
     * the last track a press of next starts again from the first, and so does a completed track
     * under ALL_TRACKS; otherwise the list has ended, the index stays and false is returned.
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before, or from the first track to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        return order;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("created", created);
        json.put("creator", creator);
        json.put("updated", updated);
        json.put("group", group);
        json.put("source", source != null ? source.name() : null);
        json.put("category", category);
        json.put("order", order);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("source", item.source.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.created = json.optLong("created");
        playlist.creator = json.optString("creator", null);
        playlist.updated = json.optLong("updated");
        playlist.group = json.optString("group", null);
        final String source = json.optString("source", null);
        playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
        playlist.category = json.optString("category", null);
        playlist.order = json.optInt("order");
        playlist.folder = json.optString("folder", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        final JSONArray tracks = json.getJSONArray("tracks");
        for (int index = 0; index < tracks.length(); index++) {
            final JSONObject track = tracks.getJSONObject(index);
            final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Reads a playlist file from the app's files folder, or writes one there, as JSON. A CANCEL
     * sets state to CANCELLED from another thread; a load or save then stops at its next step.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, INTERRUPTED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;

        private final Playlist playlist;
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isInterrupted() {
            return state == LoaderState.INTERRUPTED;
        }

        /**
         * Reads the file into memory and notes when it was last written.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = LoaderState.LOADING;
            lastModified = file.lastModified();
            final StringBuilder builder = new StringBuilder();
            final byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        state = LoaderState.INTERRUPTED;
                        return;
                    }
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    builder.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                }
            }
            text = builder.toString();
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * The playlist in the loaded file.
         *
         * @throws IOException when the file holds no playlist
         */
        public Playlist readPlaylist(final Context context) throws IOException {
            if (text == null) {
                throw new IOException("No playlist file was loaded");
            }
            try {
                return fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist through a temporary file, so a failed save leaves the old file.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = LoaderState.SAVING;
            final File file = context.getFileStreamPath(filename);
            final File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist cannot be written", e);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            state = LoaderState.SAVED;
        }
    }

    /**
     * Builds a playlist from the track arrays of the resources. A cancel stops it between tracks.
     */
    public static class PlaylistBuilder {

        private enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String description;
        public long created;
        public String creator;
        public long updated;
        public String group;
        public PlaylistSource source;
        public String category;
        public int order;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private volatile BuilderState state = BuilderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        /**
         * Adds the tracks listed in the four resource arrays.
         */
        public PlaylistBuilder withResources(final Context context, final int filesResId, final int titlesResId,
                                             final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * One track for each file, with the title, description and type at the same index. A
         * missing title or description is empty; a file whose type is not a source is left out.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            for (int index = 0; index < files.length && state == BuilderState.RUNNING; index++) {
                final AudioItem.Source trackSource;
                try {
                    trackSource = AudioItem.Source.valueOf(types[index].toUpperCase(Locale.US));
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    continue;
                }
                items.add(new AudioItem(files[index], index < titles.length ? titles[index] : "",
                        index < descriptions.length ? descriptions[index] : "", trackSource));
            }
            if (state == BuilderState.RUNNING) {
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.created = created;
            playlist.creator = creator;
            playlist.updated = updated;
            playlist.group = group;
            playlist.source = source;
            playlist.category = category;
            playlist.order = order;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
