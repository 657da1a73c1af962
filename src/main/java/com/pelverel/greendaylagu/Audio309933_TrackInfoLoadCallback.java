package com.pelverel.greendaylagu;

final class Audio309933_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933_TrackInfoLoadCallback(Audio309933 theAudio309933, AudioItem theAudioItem) {
        outer = theAudio309933;
        item = theAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first. Every track field is assigned before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings. Title and
        // description always come from the item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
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
