/*
 * Tests Playlist's navigation under each repeat and shuffle mode, and the builder's cancel, on
 * three-track playlists made by builder. builder is shared with PlaylistManagerTest, which writes
 * and reads the same three tracks.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three tracks whose four arrays run parallel by index; their types are file, url and stream
     * in that order, so index 2 is the stream.
     */
    static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("list", "Audio239335/list").setTracks(new String[] {"a.wav", "b.wav", "c.wav"},
            new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"file", "url", "stream"});
    }

    @Test
    public void nextAndPreviousAtTheListsEndsFollowTheRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = builder().build();
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(1);
            // From the middle track, an ended track moves on to 2 in every mode except ONE_TRACK,
            // which stays on 1.
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            playlist.setCurrentIndex(2);
            // At the last track an ended track gives -1 with repeat OFF, stays at 2 under
            // ONE_TRACK and wraps to 0 otherwise.
            int atTheEnd = (mode == Playlist.RepeatMode.OFF ? -1 : mode == Playlist.RepeatMode.ONE_TRACK ? 2 : 0);
            assertEquals(mode.name(), atTheEnd, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            playlist.setCurrentIndex(2);
            // In every mode a manual next wraps from 2 to 0, and previous from 0 goes back to 2.
            assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.previous());
        }
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = builder().build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The shuffle order must be a permutation of the three indexes.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(playlist.shuffleOrder));
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        // next and previous step along shuffleOrder, not by index.
        assertEquals((int)playlist.shuffleOrder.get(1), playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals((int)playlist.shuffleOrder.get(2), playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals((int)playlist.shuffleOrder.get(1), playlist.previous());
        // After an item is added, the next call grows shuffleOrder to four entries, so the order
        // keeps up with the item count.
        playlist.items.add(new AudioItem("d.wav", "D", "d", AudioItem.ItemType.FILE));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, playlist.shuffleOrder.size());
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistBuilder builder = builder();
        // A cancel before build makes build return null, and isCancelled is still true afterwards.
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
    }
}
