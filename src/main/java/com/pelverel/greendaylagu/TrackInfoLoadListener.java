/*
 * Passes stream metadata results to the owner: a load hands the item and info to postTrackInfo,
 * and an error only keeps the response text for two codes.
 */
package com.pelverel.greendaylagu;

final class TrackInfoLoadListener implements StreamMetadataTask.LoadListener {
  final Audio309749 owner;
  final AudioItem item;
  TrackInfoLoadListener(Audio309749 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  final public void onLoaded(ShoutcastInfo info) {
    owner.postTrackInfo(item, info);
  }

  @Override
  final public void onError(String html, int code) {
    // Only these codes keep the response text
    if (code == -3 || code == -1) {
      owner.lastBadHtml = html;
    }
  }

  /**
   * Handles an Audio309918 owner in the same way, except that a load calls showTrackInfo directly.
   */
  static final class Audio309918Listener implements StreamMetadataTask.LoadListener {

    final Audio309918 owner;
    final AudioItem item;

    Audio309918Listener(Audio309918 owner, AudioItem audioItem) {
      this.owner = owner;
      item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackInfoInfo) {
      owner.showTrackInfo(item, trackInfoInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
      // Any other code leaves the owner untouched.
      if ((responseCode == -3) || (responseCode == -1)) {
        owner.lastBadHtml = html;
      }
    }
  }
}
