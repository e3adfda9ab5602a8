package com.lormelin.badshahnewsongs;

/**
 * Result of the track info tasks: the figures of a SHOUTcast status page, the song title (the
 * description) and the tags of a file. empty() is the one shared instance meaning "no data".
 */
public class TrackInfo2 {

	private static final TrackInfo2 EMPTY = new TrackInfo2();

	// non-zero while the stream is up
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	String description = "";
	public String artist;
	public String album;
	public String year;

	public static TrackInfo2 empty() {
		return EMPTY;
	}

	public String getDescription() {
		return description;
	}
}
