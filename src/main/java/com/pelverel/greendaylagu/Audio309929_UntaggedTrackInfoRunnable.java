/*
 * Resets the outer object's info fields to the item's title and description alone, with artist,
 * album, year and station text emptied. It then marks the info as showing and calls showDialog(2)
 * after the other display calls.
 */
package com.pelverel.greendaylagu;

final class Audio309929_UntaggedTrackInfoRunnable implements Runnable {
	final Audio309929 outer;
	final AudioItem item;

	Audio309929_UntaggedTrackInfoRunnable(final Audio309929 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the null-info path of the track info callback, except the view is refreshed
		// before the fields are reset.
		outer.removeDialog(3);
		outer.dismissLoadingState();
		outer.refreshTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
