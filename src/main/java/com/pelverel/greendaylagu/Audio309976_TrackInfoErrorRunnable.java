/*
 * Removes Audio309976's dialog 3 after a failed track-info lookup and shows a long
 * unable_to_get_track_info toast.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309976_TrackInfoErrorRunnable implements Runnable
{
	Audio309976_TrackInfoErrorRunnable(final Audio309976 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio309976 outer;
}
