/*
 * Called with the lookup result. It removes the progress dialog and clears the pending lookup,
 * then copies title and description from the item and artist, album and year from the info. The
 * stream-status text is blanked. Last, it marks the dialog as showing, resets it and shows dialog
 * 2.
 */
package com.pelverel.greendaylagu;

/**
 * Fills the track info fields from the lookup. A null info clears artist, album and year instead
 * of keeping the previous track's values.
 */
final class Audio309753_TrackInfoLoadCallback implements TrackInfoCallback
{
  final Audio309753 activity;
  final AudioItem item;

  Audio309753_TrackInfoLoadCallback(Audio309753 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // Runs after every field is set, so the views never show a mix of old and new values.
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
