package com.galvolix.kumpulanlaguminang;

// SKELETON: the track info helper fills it in.
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    public FileMetadataTask(final TrackInfoListener listener, final Runnable onFailure) { }

    @Override
    protected TrackInfo doInBackground(final String... paths) { return null; }
}
