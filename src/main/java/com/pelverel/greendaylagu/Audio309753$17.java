package com.pelverel.greendaylagu;

/**
 * Fills the track info fields from the lookup. A null info clears artist, album and year instead
 * of keeping the previous track's values.
 */
final class Audio309753$17 implements TrackInfoListener
{
  final Audio309753 activity;
  final AudioItem item;

  Audio309753$17(Audio309753 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio309753.resetBlink(this.activity);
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
    Audio309753.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio309753.startRefreshAnimation(this.activity);
    this.activity.showDialog(2);
  }
}
