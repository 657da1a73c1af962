package com.pelverel.greendaylagu;

final class Audio309933$18 implements Runnable {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933$18(Audio309933 theAudio309933, AudioItem theAudioItem) {
        outer = theAudio309933;
        item = theAudioItem;
    }

    @Override
    public final void run() {
    	// With no track info, only the item's name and URL are filled in, and the rest are cleared
    	// before dialog 2 is shown.
    	outer.removeDialog(3);
    	Audio309933.access$4500(outer);
    	Audio309933.access$4700(outer);
        outer.trackName = item.name;
        outer.trackArtist = "";
        outer.trackTitle = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Audio309933.access$4300(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
