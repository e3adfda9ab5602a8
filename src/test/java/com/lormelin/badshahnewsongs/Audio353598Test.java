/*
 * Drives the Audio353598 screen under Robolectric through the ScreenTestSupport helper. The tests
 * cover loading and saving its playlist file, playback controls, shuffle and repeat kept across a
 * restart, track info dialogs, and setting a sound through the write-settings and storage
 * permission steps. They also cover sharing, the download cache, refresh and scrolling to the
 * playing row. Each test starts the screen, acts through clicks, menu items or choose on a row,
 * and calls support.pump before asserting so that queued work has run. The playlist file, cached
 * downloads and chosen modes outlive a destroyed activity, which several tests check by starting a
 * second screen.
 */
package com.lormelin.badshahnewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.choose;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.groups;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.rowTexts;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.rows;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio353598Test {

    /**
     * Name of the saved playlist in the app's files directory. The first test opens it with
     * getFileStreamPath, and tests that set their own playlist pass it to writePlaylist together
     * with FOLDER.
     */
    private static final String FILE = "Audio353598_playlist.json";
    private static final String FOLDER = "Audio353598/playlist_824189_681005_353598";
    /**
     * JUnit makes a new instance for each test, so every test gets its own helper. The helper's
     * app also supplies res and the expected titles below.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    private final Resources res = support.app.getResources();
    /**
     * Titles in list order; row texts and the playing item's title are compared against these.
     */
    private final String[] titles = res.getStringArray(R.array.Audio353598_track_titles);

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Returns only the activity. Tests that destroy the screen and start it again keep the
     * controller from support.start instead.
     */
    private Audio353598 start() {
        return support.start(Audio353598.class).get();
    }

    @Test
    public void listShowsTheSectionBuiltAndSavedThenLoadedFromTheFile() throws Exception {
        // The first start has no saved file, so the list comes from the section and FILE is
        // written, as the assertion checks.
        ActivityController<Audio353598> first = support.start(Audio353598.class);
        assertEquals(Arrays.asList(titles), rowTexts(first.get(), R.id.row_title));
        File saved = support.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        // Destroying the screen and pumping lets queued work finish before the file is changed
        // underneath it.
        first.pause().stop().destroy();
        support.pump();

        // Replaces the first title inside the saved JSON. Seeing the new text after a second start
        // proves that the list was read from the file and not rebuilt.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace(titles[0], "From the file").getBytes(UTF_8));
        assertEquals("From the file", rowTexts(start(), R.id.row_title).get(0));
    }

    @Test
    public void tapPlaysATrackAndTheControlsShowItsTitleAndTime() {
        Audio353598 screen = start();
        // support.playing starts row 0 and returns the service, which the later checks query
        // directly.
        AudioService service = support.playing(screen, 0);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(screen, R.id.track_title));
        // The controls show times as minutes and seconds, and the pause button is visible while a
        // track plays.
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() {
        Audio353598 screen = start();
        AudioService service = support.playing(screen, 0);
        // Each click is checked on the service, and next followed by prev must land back on the
        // first title.
        support.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        support.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        support.click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        support.click(screen, R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it (fromUser true), with 30000 ms. The
        // service must then sit within 100 ms of that position, and the current time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        support.pump();
        assertEquals(30000, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        // The controller is kept so this screen can be destroyed before a second one reads the
        // saved modes.
        ActivityController<Audio353598> first = support.start(Audio353598.class);
        AudioService service = support.playing(first.get(), 0);
        // The shuffle indicator turns shuffle on with a toast. The repeat indicator moves repeat
        // to ONE_TRACK, and then the menu sets ALL_TRACKS.
        support.click(first.get(), R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(res.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        support.click(first.get(), R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        support.menu(first.get(), R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Turning shuffle off and then on through the menu leaves it on, which is the value the
        // restart must keep.
        support.menu(first.get(), R.id.shuffle_mode_off);
        support.menu(first.get(), R.id.shuffle_mode_on);
        first.pause().stop().destroy();
        support.pump();

        Audio353598 screen = start();
        // The options menu is built by hand and run through create and then prepare, the
        // framework's order, before the checked states are read.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfALiveStreamAnAssetAndARemoteTrack() throws Exception {
        // Going by the test name and the assertions, entry 0 is the asset and entry 1 is the
        // remote track tagged below. Entry 2 is the live stream whose status page is served next.
        String[] files = support.loopbackFiles();
        // The closing text of this page body is what must follow the title, and its 128 must show
        // in the shoutcast line.
        support.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Now On Air</body></html>".getBytes(UTF_8));
        // Keyed by the data source of files[1], so the shadow retriever answers with this title
        // for that track only.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[1]), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        // Written before start so the screen loads these entries instead of building its own.
        support.writePlaylist(Audio353598.class, FOLDER, FILE, files, titles);
        Audio353598 screen = start();

        choose(screen, 2, 6);
        support.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        // A live stream's title line is the playlist title, a blank line, and then the text from
        // the status page.
        assertEquals(titles[2] + "\n\nNow On Air", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("128"));

        // On a device every showDialog prepares the dialog again; Robolectric prepares a managed
        // dialog only when it creates it, so the shown one is removed first.
        screen.removeDialog(2);
        // The asset shows its title with nothing added.
        choose(screen, 0, 6);
        support.pump();
        assertEquals(titles[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        screen.removeDialog(2);
        choose(screen, 1, 6);
        support.pump();
        // The remote track's tag title is appended after a blank line in the same way.
        assertEquals(titles[1] + "\n\nTagged Title", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("track 1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        // Storage is mounted and the write-settings app op is refused, so the first attempt must
        // go through the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio353598 screen = start();

        // The first choice opens a confirmation dialog, and its positive button starts the
        // permission steps.
        choose(screen, 0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.pump();
        // The screen must have called startActivityForResult with the manage-write-settings
        // action.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app op is allowed before the result is delivered. The screen then goes on to request
        // storage permission, as the next assertion checks.
        support.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests by itself. The grant is therefore
        // recorded here, and the callback is called by hand with the last request code.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        support.pump();
        // A default ringtone URI and the sound_set toast show that the first sound was set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(res.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());

        // With both permissions now held, the notification and alarm choices on row 0 complete
        // after a pump alone.
        choose(screen, 0, 2);
        support.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 0, 3);
        support.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackAndTheNowPlayingText() {
        Audio353598 screen = start();
        // Sharing a row sends its title and, after a space, its entry from the section's track
        // files.
        choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(res.getString(R.string.listening_to, titles[1] + " " + res.getStringArray(R.array.Audio353598_track_files)[1]),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Once a track plays, the share menu item sends only the playing title.
        support.playing(screen, 0);
        support.menu(screen, R.id.share);
        assertEquals(res.getString(R.string.listening_to, titles[0]), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDownloadAndPlayCancelDeleteAndRestartFromTheStart() throws Exception {
        String[] files = support.loopbackFiles();
        support.writePlaylist(Audio353598.class, FOLDER, FILE, files, titles);
        Audio353598 screen = start();
        AudioCacheService cache = support.service(AudioCacheService.class);
        String downloaded = res.getString(R.string.track_downloaded);

        // Right after choice 12, row 1's menu groups include 13. Choosing 13 before any pump
        // leaves nothing cached and no status text.
        choose(screen, 1, 12);
        assertTrue(groups(screen, 1).contains(13));
        choose(screen, 1, 13);
        support.pump();
        assertFalse(cache.isInCache(files[1]));
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        // The same choice followed by a pump lets the download finish, so the cached file exists
        // and the row shows track_downloaded.
        choose(screen, 1, 12);
        support.pump();
        assertTrue(new File(cache.getCachedPath(files[1])).exists());
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));

        // Choice 19 deletes the cached file and clears the row status.
        choose(screen, 1, 19);
        support.pump();
        assertFalse(new File(cache.getCachedPath(files[1])).exists());
        assertEquals("", rowTexts(screen, R.id.row_status).get(1));

        // Choice 11 downloads again and plays: the status returns and the service plays row 1.
        choose(screen, 1, 11);
        support.pump();
        AudioService service = support.service(AudioService.class);
        assertEquals(downloaded, rowTexts(screen, R.id.row_status).get(1));
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);

        // After a 30 s seek, choice 18 must bring the position back to 0 within 100 ms.
        service.seekTo(30000);
        choose(screen, 1, 18);
        support.pump();
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void aDownloadWhoseFileIsGoneShowsNoMoreOnTheNextStart() throws Exception {
        String[] files = support.loopbackFiles();
        support.writePlaylist(Audio353598.class, FOLDER, FILE, files, titles);
        ActivityController<Audio353598> first = support.start(Audio353598.class);
        choose(first.get(), 1, 12);
        support.pump();
        // The cached file is deleted outside the cache service, and the next start must not report
        // the row as downloaded.
        assertTrue(new File(support.service(AudioCacheService.class).getCachedPath(files[1])).delete());
        first.pause().stop().destroy();
        support.pump();
        assertEquals("", rowTexts(start(), R.id.row_status).get(1));
    }

    @Test
    public void refreshRebuildsTheListFromTheSection() throws Exception {
        // The saved playlist has the section's files under old names, so the first start shows Old
        // A and refresh must bring back the section titles.
        support.writePlaylist(Audio353598.class, FOLDER, FILE, res.getStringArray(R.array.Audio353598_track_files), new String[]{"Old A", "Old B", "Old C"});
        Audio353598 screen = start();
        assertEquals("Old A", rowTexts(screen, R.id.row_title).get(0));
        support.menu(screen, R.id.refresh);
        assertEquals(Arrays.asList(titles), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception {
        // Forty rows make the list long enough to scroll away from row 0, and only entry 0 is a
        // local name.
        String[] files = new String[40];
        String[] names = new String[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = (i == 0 ? "intro.wav" : "https://media.example.org/badshah/353598/track" + i + ".mp3");
            names[i] = "Track " + i;
        }
        support.writePlaylist(Audio353598.class, FOLDER, FILE, files, names);
        Audio353598 screen = start();
        support.menu(screen, R.id.goto_current_track);
        // Nothing is playing yet, so the menu item only shows the no_current_track toast.
        assertEquals(res.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        support.playing(screen, 0);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // rows(screen) is called after each scroll before the first visible position is read.
        list.scrollToPosition(39);
        rows(screen);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // With row 0 playing, going to the current track must make it the first visible row again.
        support.menu(screen, R.id.goto_current_track);
        rows(screen);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
