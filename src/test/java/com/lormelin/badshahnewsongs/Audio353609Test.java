/*
 * Drives the Audio353609 screen end to end under Robolectric. Each test starts the activity
 * through ScreenTestSupport, acts on it with taps, menu items, row choices and looper idles, and
 * then checks rows, texts, toasts, dialogs, started intents and the AudioService and
 * AudioCacheService behind it. Tests that need files served on loopback first write a playlist
 * file, so the screen loads that file instead of building its list from the section. The test
 * calls support.pump after an action so the work that action queued has run before anything is
 * asserted.
 */
package com.lormelin.badshahnewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.choose;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.rowTexts;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.text;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Audio353609's jobs, each through the screen started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio353609Test {

    /**
     * Name of the playlist file in the app's private files directory. The first test shows the
     * screen writes it on a start and reads it back on the next start.
     */
    private static final String FILE = "Audio353609_playlist.json";
    private final ScreenTestSupport support = new ScreenTestSupport();
    /**
     * Expected row titles in list order. Tests index them by row position, 0 to 2.
     */
    private final String[] titles = support.app.getResources().getStringArray(R.array.Audio353609_track_titles);

    @After
    public void tearDown() {
        // Runs after every test so nothing the support set up carries into the next test.
        support.close();
    }

    /**
     * Used when a test has no need to take the screen down through its lifecycle.
     */
    private Audio353609 start() {
        return support.start(Audio353609.class).get();
    }

    /** The screen on a playlist file of an asset, a remote file and a live stream served on loopback. */
    private Audio353609 startOnLoopback(String[] files) throws IOException {
        // The playlist is written before the start, so the screen finds the file and reads its
        // rows from it.
        support.writePlaylist(Audio353609.class, "Audio353609/playlist_824189_681005_353609", FILE, files, titles);
        return start();
    }

    /**
     * Reads a text view of the most recently shown dialog, so a dialog must already be up.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // Robolectric's showDialog prepares a managed dialog only when it makes it, so each look gets a new one.
    private void trackInfo(Activity screen, int position) {
        // Without the removal, every lookup after the first would read the dialog prepared for the
        // first row chosen.
        screen.removeDialog(2);
        choose(screen, position, 6);
        support.pump();
    }

    @Test
    public void listShowsTheSectionBuiltAndSavedThenLoadedFromTheFile() throws Exception {
        // The controller is kept so this first instance can be paused, stopped and destroyed.
        ActivityController<Audio353609> first = support.start(Audio353609.class);
        assertEquals(Arrays.asList(titles), rowTexts(first.get(), R.id.row_title));
        File saved = support.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        // Taking the first instance down makes the next start a new screen that has to load its
        // list from the saved file.
        first.pause().stop().destroy();
        support.pump();

        // Only the first title is changed in the saved text. If the second start rebuilt its list
        // from resources, row 0 would still show titles[0].
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace(titles[0], "From the file").getBytes(UTF_8));
        assertEquals("From the file", rowTexts(start(), R.id.row_title).get(0));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsShowItsTitleAndTime() {
        Audio353609 screen = start();
        assertTrue(support.playing(screen, 0).isPlaying());
        assertEquals(titles[0], text(screen, R.id.track_title));
        // A 90-second track is shown in m:ss form as 1:30, and nothing has elapsed yet.
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() {
        Audio353609 screen = start();
        AudioService service = support.playing(screen, 0);
        support.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        support.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());

        support.click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. 30000 ms is
        // later shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.pump();
        // Allows 100 ms of drift between the seek and the read.
        assertEquals(30000, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        ActivityController<Audio353609> first = support.start(Audio353609.class);
        Audio353609 screen = first.get();
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        support.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Off and then on leaves shuffle on, and the repeat menu item then sets all tracks. After
        // the restart, a tap on shuffle reads as "off" and a tap on repeat reads as "repeat is
        // off", which shows both modes were restored.
        support.menu(screen, R.id.shuffle_mode_off);
        support.menu(screen, R.id.shuffle_mode_on);
        support.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service(AudioService.class).getRepeatMode());
        first.pause().stop().destroy();
        support.pump();

        screen = start();
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        support.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        // The page fetched for the live stream's metadata. The assertions below expect the first
        // and fifth comma fields as the listener counts, and the text after the sixth comma at the
        // end of the title.
        support.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song, Live</body></html>".getBytes(UTF_8));
        Audio353609 screen = startOnLoopback(support.loopbackFiles());
        trackInfo(screen, 2);
        // Row 2 of the loopback playlist is the live stream.
        assertTrue(dialogText(R.id.title_text).startsWith(titles[2]));
        assertTrue(dialogText(R.id.title_text).endsWith("Song, Live"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        trackInfo(screen, 0);
        assertEquals(titles[0], dialogText(R.id.title_text));
        // The playlist written by startOnLoopback gives each row the description "track" followed
        // by its position.
        assertEquals("track 0", dialogText(R.id.description_text));
        trackInfo(screen, 1);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals("track 1", dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        String[] files = support.loopbackFiles();
        // Row 1 now points at a file the server does not have, which makes the last step fail with
        // sound_not_set.
        files[1] = files[1].replace("track2.mp3", "missing.mp3");
        Audio353609 screen = startOnLoopback(files);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is refused at first, so the first choice has to go through the
        // confirmation dialog and the system settings screen.
        support.writeSettings(AppOpsManager.MODE_ERRORED);
        choose(screen, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the screen's recheck passes and it
        // goes on to ask for storage.
        support.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(support.app).grantPermissions(storage);
        // Robolectric does not answer permission requests itself, so the test delivers the grant
        // using the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] { PackageManager.PERMISSION_GRANTED });
        support.pump();
        assertEquals(screen.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());

        // With both permissions now held, the next two choices on row 0 need no dialogs. After
        // them, all three default sounds are set.
        choose(screen, 0, 2);
        support.pump();
        choose(screen, 0, 3);
        support.pump();
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
        choose(screen, 1, 2);
        support.pump();
        assertEquals(screen.getString(R.string.sound_not_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndTheNowPlayingText() {
        Audio353609 screen = start();
        // For a row, the shared text is the title followed by the file's address. For the
        // now-playing menu item, it is the title alone.
        String remote = support.app.getResources().getStringArray(R.array.Audio353609_track_files)[1];
        choose(screen, 1, 4);
        assertEquals(screen.getString(R.string.listening_to, titles[1] + " " + remote),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        support.playing(screen, 0);
        support.menu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDownloadAndPlayCancelDeleteAndRestartFromTheBeginning() throws Exception {
        String[] files = support.loopbackFiles();
        Audio353609 screen = startOnLoopback(files);
        AudioCacheService cache = support.service(AudioCacheService.class);
        String downloaded = screen.getString(R.string.track_downloaded);
        // After choice 12 on row 1, the row reads downloaded. After choice 19, both the cached
        // file and the status are gone.
        choose(screen, 1, 12);
        support.pump();
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));
        choose(screen, 1, 19);
        support.pump();
        assertFalse(new File(cache.getCachedPath(files[1])).exists());
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        choose(screen, 1, 12);
        // There is no pump between the two choices, so the second one reaches the download before
        // it has run. Afterwards the track is not in the cache.
        choose(screen, 1, 13);
        support.pump();
        assertFalse(cache.isInCache(files[1]));
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        // Choice 11 leaves the row downloaded and row 1 playing. After a seek to 30 s, choice 18
        // puts playback back at the start.
        choose(screen, 1, 11);
        support.pump();
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));
        AudioService player = support.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getNowPlayingText());
        player.seekTo(30000);
        choose(screen, 1, 18);
        support.pump();
        assertEquals(0, player.getCurrentPosition(), 100);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsNoLongerShownOnTheNextStart() throws Exception {
        String[] files = support.loopbackFiles();
        choose(startOnLoopback(files), 1, 12);
        support.pump();
        // The cached file is deleted behind the screen's back. The next start must not show the
        // row as downloaded.
        assertTrue(new File(support.service(AudioCacheService.class).getCachedPath(files[1])).delete());
        assertEquals("", rowTexts(start(), R.id.row_status).get(1));
    }

    @Test
    public void refreshBuildsTheListAgainFromTheSection() throws Exception {
        // Three made-up files give rows whose descriptions differ from the section's. Refresh must
        // replace them all and save the new ones to the file.
        Audio353609 screen = startOnLoopback(new String[] { "intro.wav", "x.mp3", "y.mp3" });
        assertEquals("track 1", rowTexts(screen, R.id.row_description).get(1));
        support.menu(screen, R.id.refresh);
        String[] descriptions = support.app.getResources().getStringArray(R.array.Audio353609_track_descriptions);
        assertEquals(Arrays.asList(descriptions), rowTexts(screen, R.id.row_description));
        assertTrue(new String(Files.readAllBytes(support.app.getFileStreamPath(FILE).toPath()), UTF_8).contains(descriptions[1]));
    }

    @Test
    public void goToCurrentTrackScrollsToIt() {
        Audio353609 screen = start();
        support.menu(screen, R.id.goto_current_track);
        // Before anything has played, there is no track to scroll to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        support.playing(screen, 1);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Playing row 1 alone does not scroll the list.
        assertEquals(0, firstShown(list));
        support.menu(screen, R.id.goto_current_track);
        assertEquals(1, firstShown(list));
    }

    // Lays the list out one row high and tells which row it shows
    private static int firstShown(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20);
        // Child 0 is the first row laid out, so its adapter position tells how far the list has
        // scrolled.
        return list.getChildAdapterPosition(list.getChildAt(0));
    }

    @Test
    public void theElapsedTimeBlinksWhilePaused() {
        Audio353609 screen = start();
        support.playing(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        // While playing, the time stays visible across 1.5 s. After the pause, it is hidden at 500
        // ms and shown again 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
        support.click(screen, R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
