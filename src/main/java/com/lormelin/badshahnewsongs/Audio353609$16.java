package com.lormelin.badshahnewsongs;

final class Audio353609$16 implements TrackLoader.TrackListener {

	@Override
	public final void onTrackLoaded(TrackData trackData) {
		// Passes the loaded data on together with the item captured when this listener was built.
		Audio353609.access$3300(activity, audioItem, trackData);
	}
	
	@Override
	public final void onError(String filename, int errorId) {
		// only these error codes remember the url
		if (errorId != -3 && errorId != -1) {
			return;
		}
		activity.lastLoadedUrl = filename;
	}
	
	final Audio353609 activity;
	final AudioItem audioItem;
	Audio353609$16(Audio353609 activity, AudioItem audioitem) {
        super();
		this.activity = activity;
        audioItem = audioitem;
    }

}
