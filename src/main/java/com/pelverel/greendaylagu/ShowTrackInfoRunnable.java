/*
 * Fills the owner's track info fields from the item's own title and description, with artist,
 * album, year and shoutcast blank, then replaces the loading dialog with the track info dialog.
 */
package com.pelverel.greendaylagu;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio309749 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio309749 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // loading dialog
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2); // track info dialog
  }
}
