package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService that copies a track into the shared Ringtones, Notifications or Alarms folder,
 * registers the copy in MediaStore and makes it the default sound of that type. The outcome goes
 * out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	// message extra fields
	public static final String AUDIO_ITEM = "com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE";

	// actions sent as output
	public static final String RINGTONE_SET = "com.example.badshahnewsongs.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.example.badshahnewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = ERROR;
		try (InputStream in = openTrack(item, folder)) {
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store places the file itself; it is written through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, resolver.openOutputStream(sound));
			}
			else {
				File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = RINGTONE_SET;
			}
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	// A bundled track comes from the assets, a track the offline cache holds from its local file,
	// any other from its uri.
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isInCache(item.uri))
			return new FileInputStream(cache.getPath(item.uri));
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (OutputStream target = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				target.write(buffer, 0, n);
		}
	}
}
