/*
 * Fills the activity's track-info fields from the track alone, taking only its title and
 * description and blanking artist, album, year and Shoutcast text. It then removes dialog 3 and
 * shows dialog 2 with showingTrackInfo set.
 */
package com.galvolix.kumpulanlaguminang;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio506233 owner;
  final AudioItem track;

  ShowTrackInfoRunnable(final Audio506233 activity,
                                    final AudioItem track) {
    this.owner = activity;
    this.track  = track;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.clearTrackInfoState();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;

    owner.updateTrackInfoFields();

    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
