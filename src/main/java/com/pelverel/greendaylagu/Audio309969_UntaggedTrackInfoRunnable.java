/*
 * Shows Audio309969's track-info dialog 2 straight from an AudioItem when there is no lookup
 * result to use.
 */
package com.pelverel.greendaylagu;

final class Audio309969_UntaggedTrackInfoRunnable implements Runnable
{
	final Audio309969 owner;
	
	final AudioItem item;
	
	Audio309969_UntaggedTrackInfoRunnable(final Audio309969 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows only the title and description. The other fields are blanked so
		// details from a previous item are not shown.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// Called before the fields are set here; the load callback calls it after binding the
		// views and setting the flag.
		this.owner.resetTrackInfoPanel();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.bindTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
