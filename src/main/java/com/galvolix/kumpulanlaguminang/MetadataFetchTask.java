package com.galvolix.kumpulanlaguminang;

// SKELETON: the track info helper fills it in.
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Callback {
        void onMetadataFetched(ShoutcastInfo shoutcastInfo);
        void onMetadataError(String html, int responseCode);
    }

    public MetadataFetchTask(final Callback callback) { }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris) { return null; }
}
