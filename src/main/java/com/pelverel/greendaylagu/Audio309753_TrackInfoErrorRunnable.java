/*
 * Holds only the activity it reports to. The lookup fields on that activity are left as they were,
 * so the previous track info stays in place.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info is unavailable.
 */
final class Audio309753_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio309753 activity;

  Audio309753_TrackInfoErrorRunnable(Audio309753 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
