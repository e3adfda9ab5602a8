package com.lormelin.badshahnewsongs;

final class Audio353609$18 implements Runnable {

	@Override
	public final void run() {
		// Fallback that fills the same fields as the track-info callback, but with artist, album
		// and year always blank.
		activity.removeDialog(3);
		Audio353609.access$5300(activity);
		Audio353609.access$5500(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio353609.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

	final Audio353609 activity;
	final AudioItem audioItem;
	Audio353609$18(Audio353609 activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        audioItem = audioitem;
    }

}
