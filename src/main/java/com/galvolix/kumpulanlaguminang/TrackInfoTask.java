package com.galvolix.kumpulanlaguminang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it over on the main thread: onPostExecute
 * passes the result to onLoaded, or calls onFailed when doInBackground called fail(). A cancelled
 * task reports nothing, as the screen that cancelled it has already dropped the request.
 *
 * @param <P> what the task reads (an address, a path or an asset)
 * @param <R> the info it reads
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    private volatile boolean failed;

    /**
     * Called by doInBackground when the info cannot be read; onFailed then runs instead of onLoaded.
     */
    protected final void fail() {
        failed = true;
    }

    @Override
    protected final void onPostExecute(final R result) {
        if (failed) {
            onFailed();
        } else {
            onLoaded(result);
        }
    }

    /**
     * Gets the info read, on the main thread.
     */
    protected abstract void onLoaded(R result);

    /**
     * Tells the caller that the info could not be read, on the main thread.
     */
    protected abstract void onFailed();

    /**
     * The artist, album and year tags of the retriever's data source; null when it has none of them.
     */
    protected static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist != null || info.album != null || info.year != null ? info : null;
    }
}
