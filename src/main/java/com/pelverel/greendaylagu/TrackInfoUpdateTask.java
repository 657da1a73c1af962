/*
 * Runnable that opens the owner's track info dialog using only the stored item. Title and
 * description come from the item, while artist, album, year and the shoutcast field are cleared.
 */
package com.pelverel.greendaylagu;

final class TrackInfoUpdateTask implements Runnable {
    final Audio309918 owner;
    final AudioItem item;

    TrackInfoUpdateTask(Audio309918 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are set, whereas TrackInfoResultCallback
        // prepares it after refreshing the views.
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
