/*
 * Takes a TrackInfo result and shows it in the owner's track info dialog, with title and
 * description from the item and artist, album and year from the result.
 */
package com.pelverel.greendaylagu;

final class TrackInfoDisplayCallback implements TrackInfoCallback {
  final Audio309749 owner;
  final AudioItem item;
  TrackInfoDisplayCallback(Audio309749 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3); // loading dialog
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with those three fields left blank.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2); // track info dialog
  }
}
