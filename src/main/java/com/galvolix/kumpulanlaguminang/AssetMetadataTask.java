package com.galvolix.kumpulanlaguminang;

import android.content.res.AssetFileDescriptor;

// SKELETON: the track info helper fills it in.
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    public AssetMetadataTask(final TrackInfoListener listener, final Runnable onFailure) { }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) { return null; }
}
