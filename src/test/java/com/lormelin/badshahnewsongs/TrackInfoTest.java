/*
 * Tests the three metadata tasks by executing each, blocking on get() for its background work,
 * then idling the main looper so the listener's onUpdate stores the result in a static slot.
 * Remote info comes from a local HTTP server that serves 7.html on the stream's host and port.
 * Asset and stream tags are seeded into ShadowMediaMetadataRetriever, keyed by data source or URI.
 * Empty outcomes are checked by identity against TrackInfo2.empty().
 */
package com.lormelin.badshahnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Set by serve; null when a test starts no server or has already stopped it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	// Runs the task as the screens do and returns what its listener got on the UI thread.
	private static Object run(MetadataTask task, Object[] params) throws Exception {
		// get() waits for the background result, and idling the main looper then runs the delivery
		// to the listener; without it result[0] could still hold an earlier test's value.
		task.execute(params);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/**
	 * One-element array so the anonymous listener can store its argument; it is static and shared
	 * by every test.
	 */
	private static final Object[] result = new Object[1];
	private static final MetadataTask.TaskListener listener = new MetadataTask.TaskListener() {
		@Override
		public void onUpdate(Object r) {
			result[0] = r;
		}
	};

	// Serves page as 7.html and returns the address of a stream on the same host and port.
	private String serve(final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is answered; the /stream address returned below is never served itself.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void remoteInfoDeliversTheSevenValuesOf7Html() throws Exception {
		// The tail "Artist - Song, Live" has its own comma, so the first six fields are read as
		// 12, 1, 30, 100, 9 and 128, and the rest stays whole as the description.
		String stream = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
		TrackInfo2 info = (TrackInfo2) run(new RemoteInfoTask(listener), new String[]{stream});
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getDescription());
	}

	@Test
	public void malformedPageOrRefusedConnectionGiveEmpty() throws Exception {
		// "thirty" is not a number and the page has only three fields.
		String stream = serve("<html><body>12,1,thirty</body></html>");
		assertSame(TrackInfo2.empty(), run(new RemoteInfoTask(listener), new String[]{stream}));
		// Once stopped, the same address refuses connections; nulling the field keeps @After from
		// stopping it twice.
		server.stop(0);
		server = null;
		assertSame(TrackInfo2.empty(), run(new RemoteInfoTask(listener), new String[]{stream}));
	}

	@Test
	public void assetInfoDeliversTheTagsOfTheAssetOrEmpty() throws Exception {
		// the bundled track as a screen opens it: playlist folder + uri
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		AssetFileDescriptor tagged = assets.openFd("Audio353603/playlist_824189_681005_353603/intro.wav");
		// The DataSource is built from the same descriptor, offset and length as the descriptor
		// passed to the task, so the seeded tags match the task's lookup.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertTags((TrackInfo2) run(new AssetInfoTask(listener), new AssetFileDescriptor[]{tagged}));

		// An asset in another folder with nothing seeded must give the empty info.
		AssetFileDescriptor untagged = assets.openFd("Audio353606/playlist_824189_681005_353606/intro.wav");
		assertSame(TrackInfo2.empty(), run(new AssetInfoTask(listener), new AssetFileDescriptor[]{untagged}));
	}

	@Test
	public void streamInfoDeliversTheTagsOfTheUri() throws Exception {
		String uri = "https://media.example.org/badshah/353598/track2.mp3";
		// For streams the shadow's metadata is keyed by the URI string itself.
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertTags((TrackInfo2) run(new StreamInfoTask(listener), new String[]{uri}));
	}

	private static void assertTags(TrackInfo2 info) {
		// For tag-based info, the description is the title tag.
		assertEquals("Song", info.getDescription());
		assertEquals("Singer", info.artist);
		assertEquals("Album", info.album);
		assertEquals("2019", info.year);
	}
}
