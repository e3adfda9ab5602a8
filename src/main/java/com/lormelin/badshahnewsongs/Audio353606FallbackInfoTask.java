package com.lormelin.badshahnewsongs;

final class Audio353606FallbackInfoTask implements Runnable {
  final Audio353606 owner;

  final AudioItem item;


  Audio353606FallbackInfoTask(final Audio353606 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopRefreshSpinner();
    owner.refreshTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
