/*
 * Reports a failed track-info lookup on Audio309969 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.pelverel.greendaylagu;

import android.widget.Toast;

final class Audio309969_TrackInfoErrorRunnable implements Runnable
{
	final Audio309969 owner;
	
	Audio309969_TrackInfoErrorRunnable(final Audio309969 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
