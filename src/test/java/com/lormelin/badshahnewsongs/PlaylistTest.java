/*
 * Unit tests of Playlist itself on a three-track list built with one track of each type. They
 * cover how next and previous move under each repeat and shuffle mode, how playlists and items
 * compare, and how saving and loading a file keeps a playlist.
 */
package com.lormelin.badshahnewsongs;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playlist jobs rest on: moving between tracks, comparing playlists, the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        // Tracks in order: a bundled asset, a remote file and a live stream, titled A, B and C.
        return new Playlist.PlaylistExpander("com.lormelin.badshahnewsongs.Audio353603", "Audio353603/list")
                .expand(new String[]{"a.wav", "https://media.example.org/b.mp3", "https://stream.example.org/c"},
                        new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"},
                        new String[]{"ASSET", "FILE", "LIVE_STREAM"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // On a fresh playlist the first next succeeds and lands on track 0, while previous from
        // track 0 fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With the default repeat mode, a track ending on the last index reports false and leaves
        // the index at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 to 0 on next, and 0 back to 2 on previous.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only when the track ended; a manual next still moves from 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndSequentialRestoresTheOrder() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current track counts as played; each next must give an index not played yet, and the
        // loop ends when next returns false, after all three.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertTrue(playlist.hasSameOrder(playlist));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in sequential mode, next moves by list position again, from 0 to 1.
        playlist.setCurrentIndex(0);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void comparisons() {
        Playlist playlist = threeTracks();
        Playlist copy = threeTracks();
        assertFalse(playlist.isSamePlaylist(null));
        assertTrue(playlist.isSamePlaylist(copy));
        // Two playlists built alike count as the same playlist and share an order, yet matches
        // still tells them apart.
        assertFalse(playlist.matches(copy));
        assertTrue(playlist.hasSameOrder(copy));
        // An item taken from the other playlist is found at its position, so lookup does not
        // depend on holding the same object.
        assertEquals(2, playlist.indexOf(copy.getItem(2)));
        assertEquals(1, playlist.indexOfUri("https://media.example.org/b.mp3"));
        // areSame treats two nulls as the same, and null against an item as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
        assertFalse(playlist.getItem(0).isSameAs(AudioItem.empty()));
    }

    @Test
    public void fileRoundTripKeepsThePlaylistAndAFileThatIsNoPlaylistFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        // The loader records a timestamp no earlier than the time taken before saving.
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Audio353603/list", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded playlist keeps the folder, the repeat mode and each track's type, here the
        // live stream at index 2.
        assertTrue(loaded.getItem(2).type.isLiveStream());

        try (FileOutputStream out = context.openFileOutput("other.json", Context.MODE_PRIVATE)) {
            out.write("<html>".getBytes());
        }
        Playlist.PlaylistLoader failing = new Playlist.PlaylistLoader();
        failing.load(context, "other.json");
        // A file that does not parse as a playlist leaves the loader marked failed instead of
        // throwing.
        assertTrue(failing.hasFailed());
    }
}
