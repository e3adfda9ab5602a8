/*
 * Drives SetRingtoneService under Robolectric with an audio item, a folder and a ringtone type,
 * and records the actions of the local broadcasts it sends. It then reads the system default sound
 * for that type back through the content resolver to check the copied file. The cases are a
 * bundled asset, a missing asset, and remote tracks from a local HTTP server, with and without an
 * entry in the shared audio cache map. Each test gets its own broadcast list, which fills in the
 * order setAsSound is called.
 */
package com.lormelin.badshahnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Passed as the folder extra on every setAsSound call.
	 */
	private static final String FOLDER = "Audio353598/playlist_824189_681005_353598";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions of the received broadcasts, in arrival order.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	// Starts the service with the extras a screen's setAsSound sends, and collects what it broadcasts.
	private void setAsSound(AudioItem item, int type) {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", FOLDER)
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's intent handling synchronously on the test thread, so the
		// file copy and settings change are done when it returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers on the main looper, so without idling it the receiver
		// would not have run and the list would still be empty at the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the asset name varies; the item is always of type ASSET.
	 */
	private static AudioItem asset(String name) {
		return new AudioItem(name, "Bundled Intro A", "Bundled with the app", AudioItem.Type.ASSET);
	}

	// The copied file of the type's default sound; the entry must carry the type's flag.
	private File defaultSoundFile(int type, String flag) {
		// The settings value for the type gives the default sound's URI, and the query asks for
		// its file path and the given flag column.
		try (Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
			// Fails if the default URI resolves to no row.
			assertTrue(entry.moveToFirst());
			// The flag column of the entry must be 1.
			assertEquals(1, entry.getInt(1));
			return new File(entry.getString(0));
		}
	}

	@Test
	public void bundledTrackBecomesTheDefaultOfEachType() {
		// The three arrays are parallel: index i pairs a type with its MediaStore flag column and
		// its public directory name.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			setAsSound(asset("intro.wav"), types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
			File copy = defaultSoundFile(types[i], flags[i]);
			// The copy must sit in the type's directory, e.g. TYPE_ALARM puts it under
			// Environment.DIRECTORY_ALARMS.
			assertEquals(folders[i], copy.getParentFile().getName());
			assertEquals(844, copy.length());
		}
	}

	@Test
	public void missingAssetSendsErrorAndKeepsTheDefault() {
		setAsSound(asset("missing.wav"), RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		// A null URI means no default ringtone was written for the type.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteTrackComesFromTheCachedFileElseFromItsUri() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path answers with 5 zero bytes, so a 5-byte result came over the network.
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[5]);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AudioCacheMap.setStorage(app);
			AudioCacheMap cache = new AudioCacheMap(null);
			// The cache entry is marked downloaded, and its file holds 3 bytes, so a length of 3
			// shows the cached copy was used and 5 shows a download.
			cache.setFileName(base + "/cached.mp3", "cached.mp3");
			cache.setDownloaded(base + "/cached.mp3", true);
			File cached = new File(cache.getPath(base + "/cached.mp3"));
			cached.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(cached)) {
				out.write(new byte[3]);
			}
			// Publishes the map under this name so the service can find the cached entry.
			AudioCacheService.putCacheMap("audio_cache.dat", cache);

			setAsSound(new AudioItem(base + "/cached.mp3", "Cached", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
			assertEquals(3, defaultSoundFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM).length());
			// remote.mp3 has no cache entry, so the alarm must now be the 5-byte download.
			setAsSound(new AudioItem(base + "/remote.mp3", "Remote", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
			assertEquals(5, defaultSoundFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM).length());
		}
		finally {
			// The cache map is static, so it is cleared in finally and does not leak into later
			// tests.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
			server.stop(0);
		}
	}
}
