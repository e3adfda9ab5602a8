package com.lormelin.badshahnewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio353606Test {

    private static final String FILE = "Audio353606_playlist.json";
    private final ScreenTestSupport support = new ScreenTestSupport();
    private final Resources res = support.app.getResources();
    private final String[] titles = res.getStringArray(R.array.Audio353606_track_titles);

    @After
    public void tearDown() {
        support.close();
    }

    private Audio353606 start() {
        return support.start(Audio353606.class).get();
    }

    private static List<View> rows(Activity screen) {
        return ScreenTestSupport.rows((RecyclerView) screen.findViewById(R.id.recycler));
    }

    private static List<String> rowTexts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        support.pump();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        support.pump();
    }

    private List<Integer> groups(Activity screen, int position) {
        ListView items = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItemAtPosition(i)).getGroupId());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    // Long-presses the row and picks the entry of the group from its context menu.
    private void choose(Activity screen, int position, int group) {
        ListView items = contextMenu(screen, position);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(items, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private static ListView contextMenu(Activity screen, int position) {
        assertTrue(rows(screen).get(position).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    // The playlist file the manager loads, with these files in place of the section's.
    private void writePlaylist(String[] files, String[] titles) throws IOException {
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            descriptions[i] = "track " + i;
            types[i] = (i == 0 ? "ASSET" : files[i].endsWith("/live") ? "LIVE_STREAM" : "FILE");
        }
        Playlist playlist = new Playlist.PlaylistExpander(Audio353606.class.getName(), "Audio353606/playlist_824189_681005_353606")
                .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(support.app, FILE);
    }

    private String[] loopbackFiles() throws IOException {
        byte[] audio = new byte[4096];
        return new String[]{"intro.wav", support.serve("/track2.mp3", "audio/mpeg", audio), support.serve("/live", "audio/mpeg", audio)};
    }

    private AudioService playing(Audio353606 screen, int position) {
        rows(screen).get(position).performClick();
        support.pump();
        return support.service(AudioService.class);
    }

    @Test
    public void listShowsTheSectionBuiltAndSavedThenLoadedFromTheFile() throws Exception {
        ActivityController<Audio353606> first = support.start(Audio353606.class);
        assertEquals(Arrays.asList(titles), rowTexts(first.get(), R.id.row_title));
        File saved = support.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        support.pump();

        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace(titles[0], "From the file").getBytes(UTF_8));
        assertEquals("From the file", rowTexts(start(), R.id.row_title).get(0));
    }

    @Test
    public void tapPlaysATrackAndTheControlsShowItsTitleAndTime() {
        Audio353606 screen = start();
        AudioService service = playing(screen, 0);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() {
        Audio353606 screen = start();
        AudioService service = playing(screen, 0);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.pump();
        assertEquals(30000, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        ActivityController<Audio353606> first = support.start(Audio353606.class);
        AudioService service = playing(first.get(), 0);
        click(first.get(), R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(res.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(first.get(), R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(first.get(), R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(first.get(), R.id.shuffle_mode_off);
        menu(first.get(), R.id.shuffle_mode_on);
        first.pause().stop().destroy();
        support.pump();

        Audio353606 screen = start();
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        String[] files = loopbackFiles();
        support.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Now On Air</body></html>".getBytes(UTF_8));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[1]), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        writePlaylist(files, titles);
        Audio353606 screen = start();

        choose(screen, 2, 6);
        support.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2] + "\n\nNow On Air", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("128"));

        // On a device every showDialog prepares the dialog again; Robolectric prepares a managed
        // dialog only when it creates it, so the shown one is removed first.
        screen.removeDialog(2);
        choose(screen, 0, 6);
        support.pump();
        assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        screen.removeDialog(2);
        choose(screen, 1, 6);
        support.pump();
        assertEquals(titles[1] + "\n\nTagged Title", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("track 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    // The user's answer on the system screen that lets the app write system settings.
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) support.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), support.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        writePlaylist(new String[]{"intro.wav", "missing.wav"}, new String[]{titles[0], "Missing"});
        Audio353606 screen = start();

        choose(screen, 0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        support.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(res.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());

        choose(screen, 0, 2);
        support.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 0, 3);
        support.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        choose(screen, 1, 3);
        support.pump();
        assertEquals(res.getString(R.string.sound_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndTheNowPlayingText() {
        Audio353606 screen = start();
        choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(res.getString(R.string.listening_to, titles[1] + " " + res.getStringArray(R.array.Audio353606_track_files)[1]),
                share.getStringExtra(Intent.EXTRA_TEXT));

        playing(screen, 0);
        menu(screen, R.id.share);
        assertEquals(res.getString(R.string.listening_to, titles[0]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDownloadAndPlayCancelDeleteAndRestartFromTheStart() throws Exception {
        String[] files = loopbackFiles();
        writePlaylist(files, titles);
        Audio353606 screen = start();
        AudioCacheService cache = support.service(AudioCacheService.class);
        String downloaded = res.getString(R.string.track_downloaded);

        choose(screen, 1, 12);
        assertTrue(groups(screen, 1).contains(13));
        choose(screen, 1, 13);
        support.pump();
        assertFalse(cache.isInCache(files[1]));
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        choose(screen, 1, 12);
        support.pump();
        assertTrue(new File(cache.getCachedPath(files[1])).exists());
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));

        choose(screen, 1, 19);
        support.pump();
        assertFalse(new File(cache.getCachedPath(files[1])).exists());
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        choose(screen, 1, 11);
        support.pump();
        AudioService service = support.service(AudioService.class);
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);

        service.seekTo(30000);
        choose(screen, 1, 18);
        support.pump();
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void aDownloadWhoseFileIsGoneShowsNoMoreOnTheNextStart() throws Exception {
        String[] files = loopbackFiles();
        writePlaylist(files, titles);
        ActivityController<Audio353606> first = support.start(Audio353606.class);
        choose(first.get(), 1, 12);
        support.pump();
        assertTrue(new File(support.service(AudioCacheService.class).getCachedPath(files[1])).delete());
        first.pause().stop().destroy();
        support.pump();
        assertEquals("", rowTexts(start(), R.id.row_status).get(1));
    }

    @Test
    public void refreshRebuildsTheListFromTheSection() throws Exception {
        writePlaylist(res.getStringArray(R.array.Audio353606_track_files), new String[]{"Old A", "Old B", "Old C"});
        Audio353606 screen = start();
        assertEquals("Old A", rowTexts(screen, R.id.row_title).get(0));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        support.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(titles), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
        String[] files = new String[40];
        String[] names = new String[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = (i == 0 ? "intro.wav" : "https://media.example.org/badshah/353606/track" + i + ".mp3");
            names[i] = "Track " + i;
        }
        writePlaylist(files, names);
        Audio353606 screen = start();
        menu(screen, R.id.goto_current_track);
        assertEquals(res.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        playing(screen, 0);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(39);
        rows(screen);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        menu(screen, R.id.goto_current_track);
        rows(screen);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
