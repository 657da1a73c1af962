/*
 * Runnable that opens the info dialog (id 2) for one item without any fetched tags. It drops the
 * progress dialog and the pending lookup through resetTrackInfo first. It then blanks artist,
 * album, year and stream status, and copies title and description from the item.
 */
package com.pelverel.greendaylagu;

final class Audio309743_UntaggedTrackInfoRunnable
        implements Runnable
{
    final Audio309743 outer;
    final AudioItem item;

    Audio309743_UntaggedTrackInfoRunnable(Audio309743 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback with only title and description. Unlike the callback path,
        // prepareTrackInfoDialog runs here before the fields are set.
        outer.removeDialog(3);
        outer.resetTrackInfo();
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
