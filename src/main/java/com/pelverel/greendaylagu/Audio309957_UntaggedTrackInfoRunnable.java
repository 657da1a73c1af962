/*
 * Opens Audio309957's track-info dialog 2 for an item that has no lookup result, using only what
 * the item holds.
 */
package com.pelverel.greendaylagu;

final class Audio309957_UntaggedTrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        // Shows the item's title and description only. The lookup fields stay empty.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Reset before the assignments here, while the load callback calls it after binding the
        // views.
        this.owner.resetTrackInfoPanel();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfoViews();
        // Set before showDialog(2), as in the listener that has track info.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    Audio309957_UntaggedTrackInfoRunnable(Audio309957 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio309957 owner;
    final AudioItem item;
}
