package com.lormelin.badshahnewsongs;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of a track from a file path or a remote uri.
 */
public class StreamInfoTask extends MetadataTask<String> {

	public StreamInfoTask(TaskListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0]);
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return TrackInfo2.empty();
		}
		finally {
			release(retriever);
		}
	}
}
