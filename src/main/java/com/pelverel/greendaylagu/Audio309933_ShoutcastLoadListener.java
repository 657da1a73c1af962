/*
 * Forwards a StreamMetadataTask outcome for one AudioItem to Audio309933: a loaded ShoutcastInfo
 * goes to loadTrackInfo with the item the listener was built for, and an error can at most leave
 * html on the activity.
 */
package com.pelverel.greendaylagu;

final class Audio309933_ShoutcastLoadListener implements StreamMetadataTask.LoadListener {
    final Audio309933 outer;
    final AudioItem item;

    Audio309933_ShoutcastLoadListener(Audio309933 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
