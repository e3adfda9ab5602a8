package com.lormelin.badshahnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of a bundled track from its AssetFileDescriptor,
 * which it closes.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

	public AssetInfoTask(TaskListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (IOException | RuntimeException e) {
			return TrackInfo2.empty();
		}
		finally {
			release(retriever);
		}
	}
}
