/*
 * Closes Audio309956's dialog 3 after a failed track-info lookup and tells the user with a long
 * unable_to_get_track_info toast.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309956_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio309956 activity;
  
  Audio309956_TrackInfoErrorRunnable(Audio309956 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // The dialog is removed before the toast, so it does not stay open after the failure.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
