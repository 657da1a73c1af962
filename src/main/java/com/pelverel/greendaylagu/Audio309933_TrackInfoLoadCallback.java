/*
 * Turns the TrackInfo found for one AudioItem into Audio309933's track-info fields and opens
 * dialog 2. The item supplies title and description, the lookup supplies artist, album and year,
 * and the Shoutcast field is blanked.
 */
package com.pelverel.greendaylagu;

final class Audio309933_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933_TrackInfoLoadCallback(Audio309933 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first. Every track field is assigned before dialog 2 is shown.
        outer.removeDialog(3);
        // Runs before the assignments below, so it cannot undo them.
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings. Title and
        // description always come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called once all six fields hold their new values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
