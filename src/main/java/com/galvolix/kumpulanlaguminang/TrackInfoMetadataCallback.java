package com.galvolix.kumpulanlaguminang;

/**
 * Passes fetched metadata to the activity. Only error codes -3 and -1 keep the returned html in
 * lastBadHtml. Other errors change nothing.
 */
final class TrackInfoMetadataCallback implements MetadataFetchTask.Callback {
  final Audio506233 owner;
  final AudioItem track;

  TrackInfoMetadataCallback(final Audio506233 audioItemActivity,
                                        final AudioItem track) {
    this.owner = audioItemActivity;
    this.track = track;
  }

  @Override
  public final void onMetadataFetched(final ShoutcastInfo shoutcastInfo) {
    owner.showTrackInfo(track, shoutcastInfo);
  }

  @Override
  public final void onMetadataError(final String html, final int responseCode) {
    if ((responseCode == -3) ||
                    (responseCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
