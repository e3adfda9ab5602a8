package com.lormelin.badshahnewsongs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * empty strings.
 */
final class Audio353598$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.clearTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio353598$18(Audio353598 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final AudioItem item;
    final Audio353598 owner;
}
