package com.lormelin.badshahnewsongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the SHOUTcast v1 status page (7.html) from the host and port of a live stream. The page
 * holds "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
public class RemoteInfoTask extends MetadataTask<String> {

	public RemoteInfoTask(TaskListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server answers a player with the stream itself and only a browser with the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			String page;
			try (InputStream in = connection.getInputStream()) {
				page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			finally {
				connection.disconnect();
			}
			// The song title may hold commas itself, so it takes the rest of the line.
			String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			TrackInfo2 info = new TrackInfo2();
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.streamStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			info.description = values[6];
			return info;
		}
		catch (IOException | RuntimeException e) {
			// refused, failed or a page that does not parse
			return TrackInfo2.empty();
		}
	}
}
