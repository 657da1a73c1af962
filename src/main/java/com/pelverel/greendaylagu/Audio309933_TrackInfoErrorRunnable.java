/*
 * Ends a failed track-info lookup on Audio309933 by removing dialog 3 and then showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309933_TrackInfoErrorRunnable implements Runnable {
    final Audio309933 outer;

    Audio309933_TrackInfoErrorRunnable(Audio309933 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
        // The activity itself is the Context for the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
