package com.galvolix.kumpulanlaguminang;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of an audio file given by its path. The listener gets them, or null when the file
 * has none; a file that is missing or cannot be read runs onFailure instead.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable onFailure;

    public FileMetadataTask(final TrackInfoListener listener, final Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    /**
     * Reads the first path.
     */
    @Override
    protected TrackInfo doInBackground(final String... paths) {
        // The retriever is not asked about a missing file, as not every version of it fails on one.
        if (paths.length == 0 || paths[0] == null || !new File(paths[0]).isFile()) {
            fail();
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            fail();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing read is lost when the release fails.
            }
        }
    }

    @Override
    protected void onLoaded(final TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }

    @Override
    protected void onFailed() {
        onFailure.run();
    }
}
