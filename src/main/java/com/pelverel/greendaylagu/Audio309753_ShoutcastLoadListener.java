/*
 * Forwards the outcome of a stream metadata fetch to Audio309753. A loaded result goes to
 * showTrackInfo with the stored item. Errors with any other code are dropped without a trace.
 */
package com.pelverel.greendaylagu;

/**
 * Download callback for track info. Only codes -3 and -1 keep the returned HTML.
 */
final class Audio309753_ShoutcastLoadListener
  implements StreamMetadataTask.LoadListener
{
  final Audio309753 activity;
  final AudioItem item;

  Audio309753_ShoutcastLoadListener(Audio309753 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastHtml = html;
  }
}
