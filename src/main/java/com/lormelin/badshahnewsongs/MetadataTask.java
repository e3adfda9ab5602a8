package com.lormelin.badshahnewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks behind the track info dialog. The result, a TrackInfo2, goes to the listener
 * on the UI thread; TrackInfo2.empty() when there is no data.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

	public interface TaskListener {
		default void onPreUpdate() {
		}

		void onUpdate(Object result);
	}

	private final TaskListener listener;

	protected MetadataTask(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onPreUpdate();
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onUpdate(result);
	}

	// The tags of the retriever's source. No tag at all gives TrackInfo2.empty().
	static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (title == null && artist == null && album == null && year == null)
			return TrackInfo2.empty();
		TrackInfo2 info = new TrackInfo2();
		info.description = title != null ? title : "";
		info.artist = artist;
		info.album = album;
		info.year = year;
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (Exception e) {
			// release() declares IOException from API 29; there is nothing left to free then.
		}
	}
}
