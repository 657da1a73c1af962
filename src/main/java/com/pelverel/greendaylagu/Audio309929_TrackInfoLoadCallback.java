/*
 * Copies one track-info result into the outer object's info fields. The item supplies the title
 * and description, the result supplies artist, album and year, and the station text is always
 * emptied. The loading state is dismissed first, and every field plus showingTrackInfo is written
 * before showDialog(2) is called.
 */
package com.pelverel.greendaylagu;

final class Audio309929_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio309929 outer;
	final AudioItem item;

	Audio309929_TrackInfoLoadCallback(final Audio309929 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year instead of keeping values from an earlier item.
		outer.removeDialog(3);
		outer.dismissLoadingState();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoView();
		outer.showDialog(2);
	}
}
