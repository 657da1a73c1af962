/*
 * Shows the track info dialog for an item when only its own title and description are known.
 * Dialog 3 is closed, the shared fields are reset, and dialog 2 is then prepared, filled and
 * shown.
 */
package com.pelverel.greendaylagu;

/**
 * Shows the track info dialog for an item without further details.
 */
final class Audio309896_UntaggedTrackInfoRunnable implements Runnable
{
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.resetTrackInfo();
      // The dialog is prepared at once, before the fields are set. Artist, album, year and
      // shoutcast are always cleared here.
      outer.prepareTrackInfoDialog();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // The refresh comes after the field assignments so the views pick up this item's values.
      outer.refreshTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }

   final Audio309896 outer;
   final AudioItem item;

   Audio309896_UntaggedTrackInfoRunnable(Audio309896 _outer, AudioItem _item)
   {
      outer = _outer;
      item = _item;
   }
}
