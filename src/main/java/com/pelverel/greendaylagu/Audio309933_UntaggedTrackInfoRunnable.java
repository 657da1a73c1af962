/*
 * Opens Audio309933's track-info dialog 2 for an item that has no lookup result, using only what
 * the item itself holds.
 */
package com.pelverel.greendaylagu;

final class Audio309933_UntaggedTrackInfoRunnable implements Runnable {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933_UntaggedTrackInfoRunnable(Audio309933 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
    	// With no track info, only the item's title and description are filled in, and the rest
    	// are cleared before dialog 2 is shown.
    	outer.removeDialog(3);
    	outer.resetTrackInfo();
    	// Here prepareTrackInfoDialog runs before the fields are assigned; the load callback calls
    	// it after refreshTrackInfoViews instead.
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
}
