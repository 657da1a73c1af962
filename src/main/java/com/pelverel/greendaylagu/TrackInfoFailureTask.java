/*
 * Runnable that removes the owner's dialog 3 and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio309918 owner;

    TrackInfoFailureTask(Audio309918 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
