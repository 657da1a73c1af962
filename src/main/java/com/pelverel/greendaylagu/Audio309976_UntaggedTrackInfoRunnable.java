/*
 * Opens Audio309976's track-info dialog 2 for an item with no lookup result, filling title and
 * description from it and blanking the rest.
 */
package com.pelverel.greendaylagu;

final class Audio309976_UntaggedTrackInfoRunnable implements Runnable
{
	Audio309976_UntaggedTrackInfoRunnable(final Audio309976 activity, final AudioItem audioItem) {

		outer = activity;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Runs before the fields are assigned here, unlike in the load callback.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	private final Audio309976 outer;
	private final AudioItem item;
}
