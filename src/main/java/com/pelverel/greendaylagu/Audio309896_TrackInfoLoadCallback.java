/*
 * Turns a TrackInfo result into the track info dialog. It closes dialog 3, then resets and refills
 * the outer screen's trackInfo fields from the item and the result. It then refreshes the views,
 * marks the info as showing, and prepares and shows dialog 2.
 */
package com.pelverel.greendaylagu;

/**
 * Shows the track info dialog with the details received for an item.
 */
final class Audio309896_TrackInfoLoadCallback implements TrackInfoCallback
{
   @Override
   public final void onTrackInfo(TrackInfo track)
   {
      // The dialog with id 3 is removed before dialog 2 is filled and shown.
      outer.removeDialog(3);
      outer.resetTrackInfo();
      outer.trackInfoTitle = item.title;
      // A null track still opens the dialog, with artist, album and year set to empty strings.
      if(track != null)
      {
         outer.trackInfoArtist = track.artist;
         outer.trackInfoAlbum = track.album;
         outer.trackInfoYear = track.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      // This path has no Shoutcast data, so that field is always blank.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.refreshTrackInfoViews();
      outer.showingTrackInfo = true;
      // The request is reset above and the dialog prepared once the views are updated.
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
  }

   final Audio309896 outer;
   final AudioItem item;
   
   Audio309896_TrackInfoLoadCallback(Audio309896 _outer, AudioItem _item)
   {
      outer = _outer;
      item = _item;
   }
}
