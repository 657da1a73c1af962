package com.pelverel.greendaylagu;

/** Handles track info load events. */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio309890 outer;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio309890 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismiss the loading dialog.
		outer.removeDialog(3);
		
		// Forget the track-info request, as its result has arrived.
		outer.resetTrackInfo();
		
		// Update the dialog box that will contain the loaded track information.
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared on every load so that stream details from an earlier item are not shown with
		// this track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		
		// Show the loaded track information.
		outer.showDialog(2);
	}
}
