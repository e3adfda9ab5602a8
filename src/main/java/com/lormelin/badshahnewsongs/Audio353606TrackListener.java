package com.lormelin.badshahnewsongs;

/**
 * Passes lookup results for one item to its owner.
 */
final class Audio353606TrackListener implements TrackLookup.TrackListener {
  final Audio353606 owner;

  final AudioItem  item;


  Audio353606TrackListener(final Audio353606 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // TrackListener methods

  @Override
  public final void onTrackFound(final TrackData trackData) {
    owner.showTrackInfo(item, trackData);
  }

  @Override
  public final void onResponse(String html, int responseCode) {
    // Only result codes -3 and -1 keep the raw HTML on the owner. Other codes leave lastHtml
    // unchanged.
    if (responseCode == -3 || responseCode == -1) {
      // Keep the raw response for these result codes
      owner.lastHtml = html;
    }
  }

}
