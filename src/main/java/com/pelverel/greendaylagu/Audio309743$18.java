package com.pelverel.greendaylagu;

final class Audio309743$18
        implements Runnable
{
    final Audio309743 outer;
    final AudioItem item;

    Audio309743$18(Audio309743 audio309743, AudioItem audioItem)
    {
        outer = audio309743;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback with only title and description. Unlike the callback path, access$4700 runs
        // here before the fields are set.
        outer.removeDialog(3);
        Audio309743.access$4500(outer);
        Audio309743.access$4700(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio309743.access$4300(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
