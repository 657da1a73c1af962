/*
 * Closes the owner's loading dialog and shows a long toast saying track info could not be fetched.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
  final Audio309749 owner;
  TrackInfoFailureRunnable(Audio309749 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // loading dialog
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
