package com.lormelin.badshahnewsongs;

/**
 * Fills the owner's track-info fields for item, then drops dialog 3 and shows dialog 2.
 */
final class Audio353598$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings, never null. Title and
        // description always come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoView();
        owner.showDialog(2);
    }

    Audio353598$17(Audio353598 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final AudioItem item;
    final Audio353598 owner;
}
