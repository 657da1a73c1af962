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
}
