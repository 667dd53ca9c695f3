package com.galvolix.kumpulanlaguminang;

/**
 * Gets the tags read from a file or an asset; null when there were none to read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
