package com.pelverel.greendaylagu;

import android.widget.Toast;

/**
 * Reports a failed track info fetch on the Audio309929 screen. It holds only the activity, which
 * owns the dialog and is the toast's Context.
 */
final class Audio309929_TrackInfoErrorRunnable implements Runnable {
	final Audio309929 outer;

	Audio309929_TrackInfoErrorRunnable(final Audio309929 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast. The track info fields are left unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
