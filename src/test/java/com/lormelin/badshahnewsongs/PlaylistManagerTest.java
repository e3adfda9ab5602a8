/*
 * Runs the same tests against each of four playlist manager services, picked by a section string
 * that names the class, the intent actions, the playlist file and the track resources. Each test
 * clears the manager's static current playlist, collects its five kinds of broadcast, and starts
 * intents through onStartCommand as startService would. The manager works on its own thread, so
 * await polls: it idles the main looper to receive broadcasts, scans the list and sleeps 10 ms
 * between rounds. A load's outcome is also read back as the STATUS string the manager keeps in
 * shared preferences.
 */
package com.lormelin.badshahnewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the four playlist managers, driven by its own intents on its own worker thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras share this prefix for all four managers, while actions and broadcasts use the
     * per-section prefix.
     */
    private static final String EXTRA = "com.example.badshahnewsongs.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> sections() {
        return Arrays.asList(new Object[][]{{"353598"}, {"353603"}, {"353606"}, {"353609"}});
    }

    private final String section;
    private final String prefix;
    private final String filename;
    private Context context;
    private Class<? extends Service> managerClass;
    private ServiceController<? extends Service> controller;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String section) {
        this.section = section;
        // For section 353598 the prefix is
        // com.example.badshahnewsongs.Audio353598.PlaylistManager., to which action. or broadcast.
        // and a name are appended.
        this.prefix = "com.example.badshahnewsongs.Audio" + section + ".PlaylistManager.";
        this.filename = "Audio" + section + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The four managers are separate classes of the same shape, so the class is found by name
        // and its statics are reached by reflection.
        managerClass = Class.forName("com.lormelin.badshahnewsongs.Audio" + section + "_PlaylistManager").asSubclass(Service.class);
        // The current playlist is static and would otherwise carry over from an earlier test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created here; tests call onStartCommand themselves instead of starting the service.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        // Destroying the IntentService quits its worker looper before the next test.
        controller.destroy();
    }

    @Test
    public void loadOfMissingOrBrokenFileIsNotLoadedWithItsReason() throws Exception {
        Intent notLoaded = send(load(), "PLAYLIST_NOT_LOADED");
        // With no file at all the reason is NOT_FOUND.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // a file that is no playlist ends the load as an error, not as one still running
        broadcasts.clear();
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        notLoaded = send(load(), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The status stored in preferences agrees with the broadcast.
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandBuildsAndSavesTheSectionsTracksWhichALaterLoadReads() throws Exception {
        Playlist.PlaylistExpander named = new Playlist.PlaylistExpander(context);
        named.id = "com.lormelin.badshahnewsongs.Audio" + section;
        named.name = "Audio" + section + "/playlist_824189_681005_" + section;
        // Expanding needs a current playlist, whose id the expanded one keeps.
        setCurrentPlaylist(named.build());
        // the player that holds the section's playlist is handed the expanded one
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(getCurrentPlaylist());

        // SAVE_AFTER_EXPANDING makes one request expand and then save, so the wait is for the
        // later PLAYLIST_SAVED.
        send(expand(), "PLAYLIST_SAVED");
        player.onDestroy();
        // The first broadcast received is PLAYLIST_EXPANDED, carrying the id set above, ahead of
        // the save.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(named.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<String> files = Arrays.asList(context.getResources().getStringArray(array("files")));
        // The playlist's URIs follow the section's files array in order.
        assertEquals(files, uris(getCurrentPlaylist()));
        // The player's playlist was replaced too, though the test only gave it the one from before
        // expanding.
        assertEquals(files, uris(player.getPlaylist()));
        assertTrue(context.getFileStreamPath(filename).exists());

        // Cleared so the load below has to read the saved file.
        setCurrentPlaylist(null);
        send(load(), "PLAYLIST_LOADED");
        assertEquals(files, uris(getCurrentPlaylist()));
        assertEquals(named.id, getCurrentPlaylist().id);
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        Intent error = send(expand(), "ERROR");
        // setUp left no current playlist to expand.
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsARunningLoadAsCancelled() throws Exception {
        // the playlist file is a pipe, so the load waits in it until the test writes
        File pipe = context.getFileStreamPath(filename);
        // mkfifo exits 0 on success; opening a FIFO for reading blocks until a writer opens it,
        // which holds the load in place.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        controller.get().onStartCommand(load(), 0, 1);
        // Waits up to 500 rounds of 10 ms, about five seconds, for the manager to record LOADING.
        for (int i = 0; i < 500 && !"LOADING".equals(status()); i++) {
            Thread.sleep(10);
        }
        // Start id 2 makes the cancel a second request, delivered while the load still waits on
        // the pipe.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, managerClass), 0, 2);
        // Opening the pipe for writing releases the load, whose result must then be reported as
        // cancelled.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("{}".getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();

        Intent error = await("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // The writer's open blocks if no reader ever opened the pipe, so the join is bounded.
        writer.join(1000);
        if (writer.isAlive()) {
            // the cancelled load never opened the pipe: release the writer
            new FileInputStream(pipe).close();
        }
    }

    private Intent load() {
        // Explicit intent naming the file in the app's private files directory, where the tests
        // write and check it.
        return new Intent(prefix + "action.LOAD", null, context, managerClass).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // The four array resource ids carry the section's track files, titles, descriptions and
        // types.
        return new Intent(prefix + "action.EXPAND", null, context, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no such resource exists; for kind files in section 353598
        // it looks up the array Audio353598_track_files.
        return context.getResources().getIdentifier("Audio" + section + "_track_" + kind, "array", context.getPackageName());
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot; the result is null
        // until the manager first writes a status.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    // starts the intent as startService would, then waits for the broadcast named
    private Intent send(Intent intent, String awaited) {
        controller.get().onStartCommand(intent, 0, 1);
        return await(awaited);
    }

    /**
     * Up to 500 rounds of 10 ms, about five seconds. It returns the first match in arrival order,
     * so an earlier broadcast of the same kind wins unless the list was cleared.
     */
    private Intent await(String awaited) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if ((prefix + "broadcast." + awaited).equals(broadcast.getAction())) {
                    return broadcast;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no " + awaited + " broadcast; got " + broadcasts);
        return null;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Reads the URIs by position, so the comparisons also check order.
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // A static method, hence the null receiver.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }
}
