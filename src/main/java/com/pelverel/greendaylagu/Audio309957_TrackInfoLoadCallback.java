/*
 * Copies a finished track-info lookup for one AudioItem into Audio309957 and opens dialog 2. The
 * item gives title and description, the TrackInfo gives artist, album and year, and the Shoutcast
 * field is always blanked.
 */
package com.pelverel.greendaylagu;

final class Audio309957_TrackInfoLoadCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Earlier track fields are cleared first, so nothing from a previous track reaches dialog
        // 2.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (ti != null)
        {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called only after all six fields are assigned.
        this.owner.bindTrackInfoViews();
        // All fields and the flag are set before showDialog(2), which displays them.
        this.owner.showingTrackInfo = true;
        // Here the panel is reset after the views are bound; the untagged runnable resets it
        // before assigning any field.
        this.owner.resetTrackInfoPanel();
        this.owner.showDialog(2);
    }

    Audio309957_TrackInfoLoadCallback(Audio309957 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio309957 owner;
    final AudioItem item;
}
