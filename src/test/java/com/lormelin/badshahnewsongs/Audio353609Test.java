package com.lormelin.badshahnewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio353609 started from its launcher entry, one test per job of its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio353609Test {

    private static final String FILE = "Audio353609_playlist.json";
    private final ScreenTestSupport support = new ScreenTestSupport();

    @After
    public void tearDown() {
        support.close();
    }

    private static List<View> rows(Audio353609 screen) {
        return ScreenTestSupport.rows((RecyclerView) screen.findViewById(R.id.recycler));
    }

    private static List<String> rowTitles(Audio353609 screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String rowStatus(Audio353609 screen, int row) {
        return ((TextView) rows(screen).get(row).findViewById(R.id.row_status)).getText().toString();
    }

    private static String uriOf(Audio353609 screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row).uri;
    }

    private static String text(Audio353609 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    private void choose(Audio353609 screen, int row, int group) {
        assertTrue(rows(screen).get(row).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(items, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    private Audio353609 playing(int row) {
        Audio353609 screen = support.start(Audio353609.class).get();
        rows(screen).get(row).performClick();
        support.pump();
        return screen;
    }

    /** The screen started again on its saved playlist file, with from replaced by to. */
    private Audio353609 restartWith(String from, String to) throws Exception {
        support.start(Audio353609.class).pause().stop().destroy();
        support.pump();
        Path saved = support.app.getFileStreamPath(FILE).toPath();
        Files.write(saved, new String(Files.readAllBytes(saved), UTF_8)
                .replace(from.replace("/", "\\/"), to.replace("/", "\\/")).getBytes(UTF_8));
        return support.start(Audio353609.class).get();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // The user closes the info; Robolectric prepares a managed dialog only when it creates it
    private void closeInfo(Audio353609 screen) {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    // Lays the list out one row high and tells which row it shows
    private static int firstShown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20);
        return list.getChildAdapterPosition(list.getChildAt(0));
    }

    private static void allowWriteSettings(Audio353609 screen, int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void listShowsTheSectionBuiltAndSavedThenLoadedFromTheFile() throws Exception {
        ActivityController<Audio353609> first = support.start(Audio353609.class);
        String[] titles = support.app.getResources().getStringArray(R.array.Audio353609_track_titles);
        assertEquals(Arrays.asList(titles), rowTitles(first.get()));
        File saved = support.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        support.pump();

        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace(titles[0], "From the file").getBytes(UTF_8));
        assertEquals("From the file", rowTitles(support.start(Audio353609.class).get()).get(0));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsShowItsTitleAndTime() {
        Audio353609 screen = playing(0);
        assertTrue(support.service(AudioService.class).isPlaying());
        assertEquals("Bundled Intro D", text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() {
        Audio353609 screen = playing(0);
        AudioService service = support.service(AudioService.class);
        screen.findViewById(R.id.pause).performClick();
        support.pump();
        assertTrue(service.isPaused());
        screen.findViewById(R.id.play).performClick();
        support.pump();
        assertTrue(service.isPlaying());
        assertEquals("Bundled Intro D", service.getNowPlayingText());

        screen.findViewById(R.id.next).performClick();
        support.pump();
        assertEquals("Remote Track D", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        support.pump();
        assertEquals("Bundled Intro D", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.pump();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        ActivityController<Audio353609> first = support.start(Audio353609.class);
        Audio353609 screen = first.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service(AudioService.class).getRepeatMode());
        first.pause().stop().destroy();
        support.pump();

        screen = support.start(Audio353609.class).get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        String page = support.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song, Live</body></html>".getBytes(UTF_8));
        Audio353609 screen = restartWith("https://stream.example.org/badshah/353609/live", page.replace("7.html", "live"));
        choose(screen, 2, 6);
        support.pump();
        assertTrue(dialogText(R.id.title_text).startsWith("Live Radio D"));
        assertTrue(dialogText(R.id.title_text).endsWith("Song, Live"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        closeInfo(screen);

        choose(screen, 0, 6);
        support.pump();
        assertEquals("Bundled Intro D", dialogText(R.id.title_text));
        assertEquals("Bundled with the app", dialogText(R.id.description_text));
        closeInfo(screen);
        choose(screen, 1, 6);
        support.pump();
        assertEquals("Remote Track D", dialogText(R.id.title_text));
        assertEquals("Remote file", dialogText(R.id.description_text));
    }

    @Test
    public void shareATrackAndTheNowPlayingText() {
        Audio353609 screen = support.start(Audio353609.class).get();
        choose(screen, 1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Remote Track D https://media.example.org/badshah/353609/track2.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rows(screen).get(0).performClick();
        support.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Bundled Intro D"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        Audio353609 screen = support.start(Audio353609.class).get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        rows(screen).get(1).performClick();
        support.pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(0, firstShown(list));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, firstShown(list));
    }

    @Test
    public void theElapsedTimeBlinksWhilePaused() {
        Audio353609 screen = playing(0);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.pause).performClick();
        support.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void refreshBuildsTheListAgainFromTheSection() throws Exception {
        Audio353609 screen = restartWith("Bundled Intro D", "From the file");
        assertEquals("From the file", rowTitles(screen).get(0));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.pump();
        assertEquals("Bundled Intro D", rowTitles(screen).get(0));
        assertTrue(new String(Files.readAllBytes(support.app.getFileStreamPath(FILE).toPath()), UTF_8).contains("Bundled Intro D"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        Audio353609 screen = support.start(Audio353609.class).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        choose(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it on the system's screen and comes back
        allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(support.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] { PackageManager.PERMISSION_GRANTED });
        support.pump();
        assertEquals(screen.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());

        choose(screen, 0, 2);
        support.pump();
        choose(screen, 0, 3);
        support.pump();
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void downloadDownloadAndPlayCancelDeleteAndRestartFromTheBeginning() throws Exception {
        String remote = "https://media.example.org/badshah/353609/track2.mp3";
        Audio353609 screen = restartWith(remote, support.serve("/track2.mp3", "audio/mpeg", new byte[5000]));
        choose(screen, 1, 12);
        support.pump();
        assertEquals(screen.getString(R.string.track_downloaded), rowStatus(screen, 1));
        choose(screen, 1, 19);
        support.pump();
        assertEquals("", rowStatus(screen, 1));

        choose(screen, 1, 12);
        choose(screen, 1, 13);
        support.pump();
        assertEquals("", rowStatus(screen, 1));
        assertFalse(support.service(AudioCacheService.class).isInCache(uriOf(screen, 1)));

        choose(screen, 1, 11);
        support.pump();
        assertEquals(screen.getString(R.string.track_downloaded), rowStatus(screen, 1));
        AudioService player = support.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Track D", player.getNowPlayingText());
        player.seekTo(30000);
        choose(screen, 1, 18);
        support.pump();
        assertEquals(0, player.getCurrentPosition() / 1000);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsNoLongerShownOnTheNextStart() throws Exception {
        String remote = "https://media.example.org/badshah/353609/track2.mp3";
        Audio353609 screen = restartWith(remote, support.serve("/track2.mp3", "audio/mpeg", new byte[5000]));
        choose(screen, 1, 12);
        support.pump();
        assertTrue(new File(support.service(AudioCacheService.class).getCachedPath(uriOf(screen, 1))).delete());
        assertEquals("", rowStatus(support.start(Audio353609.class).get(), 1));
    }
}
