/*
 * Closes Audio309957's dialog 3 after a failed track-info lookup and shows a long
 * unable_to_get_track_info toast on it.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309957_TrackInfoErrorRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio309957_TrackInfoErrorRunnable(Audio309957 owner)
    {
        this.owner = owner;
    }

    final Audio309957 owner;
}
