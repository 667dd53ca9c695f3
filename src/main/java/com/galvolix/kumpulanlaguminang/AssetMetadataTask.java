package com.galvolix.kumpulanlaguminang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset opened by the caller, and closes it. The listener gets them, or
 * null when the asset has none; an asset that cannot be read runs onFailure instead.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;
    private final Runnable onFailure;

    public AssetMetadataTask(final TrackInfoListener listener, final Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    /**
     * Reads the first asset, which lies inside the package file from its start offset on.
     */
    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
        if (files.length == 0 || files[0] == null) {
            fail();
            return null;
        }
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
            try {
                file.close();
            } catch (IOException e) {
                // As above.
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
