package com.pelverel.greendaylagu;

final class Audio309933$17 implements TrackInfoCallback {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933$17(Audio309933 theAudio309933, AudioItem theAudioItem) {
        outer = theAudio309933;
        item = theAudioItem;
    }

    @Override
    public final void onTrackInfo(Audio309933_TrackInfo trackinfo) {
        // Dialog 3 is removed first. Every track field is assigned before dialog 2 is shown.
        outer.removeDialog(3);
        Audio309933.access$4500(outer);
        outer.trackName = item.name;
        // With no track info, artist, title and album are set to empty strings. Name and URL
        // always come from the item.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackTitle = trackinfo.title;
            outer.trackAlbum = trackinfo.album;
        } else {
            outer.trackArtist = "";
            outer.trackTitle = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio309933.access$4300(outer);
        outer.showTrackInfo = true;
        Audio309933.access$4700(outer);
        outer.showDialog(2);
    }
}
