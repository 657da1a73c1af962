/*
 * Fills Audio309956's track-info fields from one AudioItem and the TrackInfo found for it, then
 * opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the lookup when there is one.
 */
package com.pelverel.greendaylagu;

final class Audio309956_TrackInfoLoadCallback
  implements TrackInfoCallback
{
  final Audio309956 activity;
  final AudioItem item;
  
  Audio309956_TrackInfoLoadCallback(Audio309956 activity, AudioItem item)
  {
    this.activity = activity;this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the track-info dialog 2 is shown.
    activity.removeDialog(3);
    // Called before any field is assigned, so it cannot overwrite the values set below.
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null info leaves artist, album and year empty rather than null.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared, since no stream metadata applies to a single item.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    // Unlike the untagged runnable, dialog preparation comes after the views are refreshed.
    activity.prepareTrackInfoDialog();
    // Shown only after every field is set and showingTrackInfo is true.
    activity.showDialog(2);
  }
}
