/*
 * Shows loaded track info: the title and description always come from the track, while artist,
 * album and year come from the TrackInfo or are blank when it is null. Dialog 3 is removed and
 * dialog 2 is shown.
 */
package com.galvolix.kumpulanlaguminang;

final class TrackInfoLoadedListener implements TrackInfoListener {
  final Audio506233 owner;
  final AudioItem track;

  TrackInfoLoadedListener(final Audio506233 activity,
                                      final AudioItem track) {
    this.owner = activity;
    this.track = track;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    owner.removeDialog(3);

    owner.clearTrackInfoState();
    owner.trackInfoTitle = this.track.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.track.description;

    owner.updateTrackInfoFields();
    owner.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are filled and the flag is set.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
