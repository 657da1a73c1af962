package com.pelverel.greendaylagu;

final class Audio309933_ShoutcastLoadListener implements StreamMetadataTask.LoadListener {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933_ShoutcastLoadListener(Audio309933 theAudio309933, AudioItem theAudioItem) {
        outer = theAudio309933;
        item = theAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        outer.loadTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
