/*
 * Closes dialog 3 and shows a long failure toast. The Audio309896 load listener posts it on every
 * error.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audio309896_TrackInfoErrorRunnable implements Runnable
{
   @Override
   public final void run()
   {
      // The dialog with id 3 is removed before the toast, as on success.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG)
           .show();
   }

   /**
    * The activity that owns dialog 3 and serves as the toast's Context.
    */
   final Audio309896 outer;
   
   Audio309896_TrackInfoErrorRunnable(Audio309896 _outer)
   {
      outer = _outer;
   }
}
