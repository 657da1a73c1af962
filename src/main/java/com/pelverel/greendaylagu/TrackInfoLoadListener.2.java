package com.pelverel.greendaylagu;

/**
 * Passes loader results for one item to its owner.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.Listener {

    final Audio309918 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio309918 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfoResult trackInfoInfo) {
        owner.handleTrackInfoLoadSuccess(item, trackInfoInfo);
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        // Only these two codes keep the failed HTML. All other failures are dropped.
        if ((responseCode == -3) || (responseCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
