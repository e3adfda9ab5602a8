package com.lormelin.badshahnewsongs;

final class Audio353609$17 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio353609.access$5300(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not linger.
        if (trackInfo != null){
        	activity.trackInfoArtist = trackInfo.artist;
        	activity.trackInfoAlbum = trackInfo.album;
        	activity.trackInfoYear = trackInfo.year;
        }
        else{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // All fields are filled before these calls and before showDialog(2), so the dialog is
        // built from this item's values.
        Audio353609.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio353609.access$5500(activity);
        activity.showDialog(2);		
	}
	
	final Audio353609 activity;
	final AudioItem audioItem;
	Audio353609$17(Audio353609 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        audioItem = audioitem;
    }

}
