/*
 * Runnable bound to one Audio309743 activity and used as the failure end of a track-info lookup.
 * It touches only the dialog with id 3 and a toast, never the lookup fields.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309743_TrackInfoErrorRunnable
        implements Runnable
{
    final Audio309743 outer;

    Audio309743_TrackInfoErrorRunnable(Audio309743 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dialog 3 closes and a toast is shown. Track fields and showingTrackInfo are left
        // unchanged.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
