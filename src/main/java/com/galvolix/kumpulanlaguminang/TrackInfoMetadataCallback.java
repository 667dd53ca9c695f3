package com.galvolix.kumpulanlaguminang;

/**
 * Passes fetched metadata to the activity. Only the error codes ERROR_NOT_STATUS_PAGE and
 * ERROR_BAD_PAGE keep the stream address in lastBadUri. Other errors change nothing.
 */
final class TrackInfoMetadataCallback implements MetadataFetchTask.Callback {
  final Audio506233 owner;
  final AudioItem track;

  TrackInfoMetadataCallback(final Audio506233 activity,
                                        final AudioItem track) {
    this.owner = activity;
    this.track = track;
  }

  @Override
  public final void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
    owner.showTrackInfo(track, shoutcastInfo);
  }

  @Override
  public final void onMetadataError(final String address, final int responseCode) {
    if ((responseCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) ||
                    (responseCode == MetadataFetchTask.ERROR_BAD_PAGE)) {
      owner.lastBadUri = address;
    }
  }
}
