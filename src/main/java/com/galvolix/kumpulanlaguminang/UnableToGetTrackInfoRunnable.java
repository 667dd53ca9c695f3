/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galvolix.kumpulanlaguminang;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio506233 owner;

  UnableToGetTrackInfoRunnable(final Audio506233 activity) {
    this.owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
