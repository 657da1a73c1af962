package com.pelverel.greendaylagu;

final class Audio309933$16 implements Audio309933_PlaylistItem.LoadListener {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933$16(Audio309933 theAudio309933, AudioItem theAudioItem) {
        outer = theAudio309933;
        item = theAudioItem;
    }

    @Override
    public final void onShoutcastInfo(Audio309933_ShoutcastInfo shoutcastinfo) {
        Audio309933.access$2900(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in loadError. Any other code is ignored.
        if (i == -3 || i == -1) {
            outer.loadError = s;
        }
    }
}
