/*
 * Applies one TrackInfo lookup result for an AudioItem to Audio309969's track-info fields and
 * opens dialog 2, taking title and description from the item and blanking the Shoutcast field.
 */
package com.pelverel.greendaylagu;

final class Audio309969_TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio309969 owner;
	
	final AudioItem item;
	
	Audio309969_TrackInfoLoadCallback(final Audio309969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Closes dialog 3 and fills every track info field before setting showingTrackInfo and
		// showing dialog 2.
		this.owner.removeDialog(3);
		// Cleared before assignment, so nothing it does can undo the values set below.
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Blanked rather than left alone, so values from a previously shown item do not carry
			// over.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.bindTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Reset after binding here, but before any assignment in the untagged runnable.
		this.owner.resetTrackInfoPanel();
		this.owner.showDialog(2);
	}
}
