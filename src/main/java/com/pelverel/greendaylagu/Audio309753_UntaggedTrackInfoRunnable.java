/*
 * Unlike the lookup callback, prepareTrackInfoDialog runs here before the fields are set. Dialog 2
 * is shown only after showingTrackInfo is true. The progress dialog and the pending lookup are
 * cleared first, through removeDialog(3) and resetTrackInfo.
 */
package com.pelverel.greendaylagu;

/**
 * Fallback that shows the info dialog with only the item's title and description, clearing all
 * other track fields.
 */
final class Audio309753_UntaggedTrackInfoRunnable
  implements Runnable
{
  final Audio309753 activity;
  final AudioItem item;

  Audio309753_UntaggedTrackInfoRunnable(Audio309753 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
