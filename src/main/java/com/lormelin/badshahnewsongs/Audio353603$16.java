package com.lormelin.badshahnewsongs;

/**
 * Passes track info for this item to the owner.
 */
final class Audio353603$16 implements RemoteInfoTask.TrackListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 audioinfo)
    {
        owner.showTrackInfo(albumpicture, audioinfo);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 keep the body in lastHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastHtml = s;
        }
    }

    Audio353603$16(Audio353603 audio, AudioItem audioitem)
    {
        owner = audio;
        albumpicture = audioitem;
    }

    final Audio353603 owner;
    final AudioItem albumpicture;
}
