/*
 * Turns a finished track-info lookup into the info dialog on the outer activity. Title and
 * description always come from the item, and artist, album and year come from the result when
 * there is one. The stream-status text is always blanked. The old dialog is discarded through
 * refreshTrackInfoViews and prepareTrackInfoDialog runs before showDialog(2), so the dialog
 * reflects the new fields.
 */
package com.pelverel.greendaylagu;

final class Audio309743_TrackInfoLoadCallback
        implements TrackInfoCallback
{
    final Audio309743 outer;
    final AudioItem item;

    Audio309743_TrackInfoLoadCallback(Audio309743 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        // Dialog 3 is removed first and dialog 2 is shown only after every track field is set and
        // showingTrackInfo is true.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }
        else
        {
            // A null result leaves artist, album and year as empty strings, never null.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
