package com.pelverel.greendaylagu;

import android.widget.Toast;

/** Handles track info error events. */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio309890 outer;
	
	TrackInfoErrorRunnable(Audio309890 outer)
	{
		this.outer = outer;
	}
	
	/**
	 * Only the loading dialog is dismissed; the track-info fields and showingTrackInfo keep their
	 * values.
	 */
	@Override
	public final void run()
	{
		// Dismiss the loading dialog.
		outer.removeDialog(3);
		
		// Notify the user that there was a problem.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
