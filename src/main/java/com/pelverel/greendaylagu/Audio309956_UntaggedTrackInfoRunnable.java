/*
 * Opens Audio309956's track-info dialog 2 for an item without any lookup, blanking every field the
 * item cannot supply.
 */
package com.pelverel.greendaylagu;

final class Audio309956_UntaggedTrackInfoRunnable
  implements Runnable
{
  final Audio309956 activity;
  final AudioItem item;
  
  Audio309956_UntaggedTrackInfoRunnable(Audio309956 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the same dialog as a null TrackInfo would, with only the item's title and description.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    // Runs before the fields are set here, whereas the load callback calls it after
    // refreshTrackInfoViews.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
