package com.pelverel.greendaylagu;

/** Shows the track info dialog without any loaded track details. */
final class ClearTrackInfoRunnable implements Runnable
{
	final Audio309890 outer;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Audio309890 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * Shows the same dialog as a load with no result, filling every detail field with an empty
	 * string.
	 */
	@Override
	public final void run()
	{
		// Dismiss the loading dialog.
		outer.removeDialog(3);
		
		// Forget the track-info request and prepare the dialog.
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		
		// Update the dialog box that will contain the track information.
		outer.trackInfoTitle = item.title;
		// All details are cleared so values from a previously shown item do not appear.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		
		// Show the track information.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
