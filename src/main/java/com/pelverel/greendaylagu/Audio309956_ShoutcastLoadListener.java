/*
 * Hands a StreamMetadataTask outcome for one AudioItem to Audio309956: a loaded ShoutcastInfo
 * opens showTrackInfoDialog for that item, and a failed download may leave its html in lastHtml.
 */
package com.pelverel.greendaylagu;

final class Audio309956_ShoutcastLoadListener
  implements StreamMetadataTask.LoadListener
{
  /**
   * Set once in the constructor, so each listener serves a single item.
   */
  final Audio309956 activity;
  final AudioItem item;
  
  Audio309956_ShoutcastLoadListener(Audio309956 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    // Successful results go to the activity together with the item they were requested for.
    activity.showTrackInfoDialog(item, info);
  }
  
  @Override
  public final void onError(String html, int downloadError)
  {
    // Only error codes -3 and -1 keep the returned html on the activity; other errors are dropped.
    if ((downloadError == -3) || (downloadError == -1)) {
      activity.lastHtml = html;
    }
  }
}
