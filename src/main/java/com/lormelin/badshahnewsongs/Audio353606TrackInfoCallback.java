package com.lormelin.badshahnewsongs;

final class Audio353606TrackInfoCallback implements TrackInfoCallback {
  final Audio353606 owner;

  final AudioItem item;


  Audio353606TrackInfoCallback(final Audio353606 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();
    owner.trackInfoTitle = item.title;
    // A null result gives empty strings rather than nulls, so the views show blanks.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackViews();
    // Set before refreshTrackInfo and showDialog(2), so both see the info as showing.
    owner.showingTrackInfo = true;
    owner.refreshTrackInfo();
    owner.showDialog(2);
  }

}
