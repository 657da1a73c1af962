/*
 * Fills Audio309976's track-info fields for one AudioItem from its lookup result and switches to
 * dialog 2; title and description always come from the item.
 */
package com.pelverel.greendaylagu;

final class Audio309976_TrackInfoLoadCallback implements TrackInfoCallback
{
	Audio309976_TrackInfoLoadCallback(final Audio309976 activity, final AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	/**
	 * With null info, artist, album and year become empty strings. The Shoutcast field is always
	 * cleared, and dialog 3 is replaced by dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// Prepared after the views are refreshed and the flag is set; the untagged runnable
		// prepares before assigning any field.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
	private final Audio309976 outer;
	private final AudioItem item;
}
