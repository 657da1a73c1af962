/*
 * Receives track info for one audio item and copies it into the owner's track info fields, taking
 * the title and description from the item. It then refreshes the owner's views and replaces dialog
 * 3 with dialog 2.
 */
package com.pelverel.greendaylagu;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Audio309918 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio309918 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
