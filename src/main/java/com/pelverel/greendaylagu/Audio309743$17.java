package com.pelverel.greendaylagu;

final class Audio309743$17
        implements TrackInfoCallback
{
    final Audio309743 outer;
    final AudioItem item;

    Audio309743$17(Audio309743 audio309743, AudioItem audioItem)
    {
        outer = audio309743;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result)
    {
        // Dialog 3 is removed first and dialog 2 is shown only after every track field is set and
        // trackInfoReady is true.
        outer.removeDialog(3);
        Audio309743.access$4500(outer);
        outer.trackTitle = item.title;
        if (result != null)
        {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        }
        else
        {
            // A null result leaves artist, album and year as empty strings, never null.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio309743.access$4300(outer);
        outer.trackInfoReady = true;
        Audio309743.access$4700(outer);
        outer.showDialog(2);
    }
}
