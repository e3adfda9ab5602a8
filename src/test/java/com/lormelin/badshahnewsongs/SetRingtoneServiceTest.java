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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	// Starts the service with the extras a screen's setAsSound sends, and collects what it broadcasts.
	private void setAsSound(String asset, int type) {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_ITEM", new AudioItem(asset, "Bundled Intro A", "Bundled with the app", AudioItem.Type.ASSET))
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.AUDIO_FOLDER", "Audio353598/playlist_824189_681005_353598")
				.putExtra("com.example.badshahnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bundledTrackBecomesTheDefaultOfEachType() {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			setAsSound("intro.wav", types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (Cursor entry = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
				assertTrue(entry.moveToFirst());
				File copy = new File(entry.getString(0));
				assertEquals(folders[i], copy.getParentFile().getName());
				assertEquals(844, copy.length());
				assertEquals(1, entry.getInt(1));
			}
		}
	}

	@Test
	public void missingAssetSendsErrorAndKeepsTheDefault() {
		setAsSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
