/*
 * Drives AudioService under Robolectric by handing it start intents and checking the local
 * broadcasts it sends, its foreground notification and its player state. setUp gives each of the
 * two remote tracks a 5000 ms duration, collects every player broadcast into one list, creates the
 * service and builds a two-track playlist that each test hands over with setPlaylist. The command
 * helper starts an intent and then idles the main looper, because broadcasts and player callbacks
 * arrive only when that looper runs. The last helper reads the newest broadcast of a kind back out
 * of the list.
 */
package com.lormelin.badshahnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.example.badshahnewsongs.";
    private static final String SCREEN = "com.lormelin.badshahnewsongs.Audio353603";
    private static final String[] URIS = {"http://localhost/one.mp3", "http://localhost/two.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo takes a duration and a preparation delay, so each track prepares at once
            // and ends after 5000 ms of looper time, which the idleFor(5000) steps below rely on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(5000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // A filter that lists categories accepts an intent only if every category the intent
        // carries is among them, so this lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built here for most tests; the cached-file test builds its own after registering the
        // cache binding.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander(SCREEN, "Audio353603/playlist").expand(URIS,
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
    }

    private void command(String action, int index) {
        // Flags 0 and start id 1 make this a plain first start; callers pass -1 as the index for
        // actions such as pause, next and stop.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches newest to oldest and returns null when no broadcast of that kind was sent. It
     * returns an empty string when extra is null, as a pure was-it-sent check, and otherwise the
     * extra as text: an int seek position of 2000 comes back as "2000" and a missing extra as
     * "null".
     */
    private String last(String broadcast, String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                return extra == null ? "" : String.valueOf(broadcasts.get(i).getExtras().get(P + "extra." + extra));
            }
        }
        return null;
    }

    @Test
    public void playPauseResumeSeekStop() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals(0, playlist.getCurrentIndex());
        // Both playlist URIs are http addresses, so the player reports it is streaming.
        assertTrue(service.isStreaming());
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", note.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent opens the screen named by the playlist's id and marks
        // the launch as coming from the notification.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        // Cleared so the check below sees only what resuming sends: playing the track already
        // loaded must not announce a track change.
        broadcasts.clear();
        command(service.getPlayAction(), 0);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals(null, last("TRACK_CHANGED", null));

        // seekTo is called directly, not by intent; the idle delivers the POSITION_CHANGED
        // broadcast that carries the new position.
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("2000", last("POSITION_CHANGED", "SEEK_POSITION"));

        command(service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        // After stop the position reads -1, not the last seek position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void bundledAssetPlaysFromThePlaylistFolder() {
        // The asset's data source is formed inside the service, so every source is given a
        // duration here rather than one known address.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(5000, 0));
        service.setPlaylist(new Playlist.PlaylistExpander(SCREEN, "Audio353603/playlist_824189_681005_353603").expand(
                new String[] {"intro.wav"}, new String[] {"Intro"}, new String[] {""}, new String[] {"ASSET"}).build());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // An ASSET track plays from the playlist's folder, so the player is not streaming even
        // though it plays.
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Marks the first URI as downloaded under the name one.mp3; the player is then expected to
        // open getCachedPath for it, which gets its own media info.
        cache.cacheMap.setFileName(URIS[0], "one.mp3");
        cache.setItemFlag(URIS[0], true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(URIS[0])), new MediaInfo(5000, 0));
        // Binding AudioCacheService now connects to this instance. The service from setUp was
        // created before this registration, so a new one is built, and the idle lets its
        // connection callback run.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Though the URI is http, the cached copy is played, so streaming is false.
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheModes() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        broadcasts.clear();
        command(service.getNextAction(), -1);
        // Only the presence of the track change is checked, not its extras.
        assertNotNull(last("TRACK_CHANGED", null));
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        command(service.getPreviousAction(), -1);
        assertEquals("One", service.getNowPlayingText());

        // track 0 ends: on to track 1; under ONE_TRACK track 1 plays again; with repeat off it is the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // Cleared so the STATE_CHANGED read next comes from track 1 restarting under ONE_TRACK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // With repeat OFF the end of the last track stops playback instead of moving on.
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void badIndexOrFailingSourceGivesError() {
        service.setPlaylist(playlist);
        // Index 2 is past the end of the two-track playlist.
        command(service.getPlayAction(), 2);
        assertNotNull(last("ERROR", "ERROR_MESSAGE"));
        broadcasts.clear();
        // Setting the data source for track 1 now throws, and the error message names the track by
        // its title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        command(service.getPlayAction(), 1);
        assertEquals("Unable to play Two", last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithoutPlaylistHasTheManagerLoadItThenPlays() throws IOException {
        // Saves the playlist where the manager's load intent will read it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio353603_playlist.json");
        // Cleared so the next started service is the one this play request leads to.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        Audio353603_PlaylistManager.createLoadIntent(app, "Audio353603_playlist.json"), 0)), 0, 1);
        // The service holds no playlist here, so the play waits for the load instead of starting.
        assertFalse(service.isPlaying());
        // The manager's handler runs on the test thread; the idle then delivers its result to the
        // player, which takes the loaded playlist and starts track 1.
        Robolectric.buildIntentService(Audio353603_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
