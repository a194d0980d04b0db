/*
 * Robolectric tests that drive the app through the host's text commands. Each test checks the text
 * from host.screen() and the AudioService read by reflection from the activity's audioService
 * field. They cover tapping tracks, the buttons, relaunching, seeking, context items, and how
 * shuffle and repeat decide what plays after a track ends.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Start host = new Start();

    private AudioService service() {
        return ReflectionHelpers.getField(host.activity, "audioService");
    }

    private int progress() {
        // Reads the first number after "seek bar: ", such as 2000 from "seek bar: 2000/5000", and
        // fails if no seek bar is shown.
        Matcher seekBar = Pattern.compile("seek bar: (\\d+)/").matcher(host.screen());
        assertTrue(seekBar.find());
        return Integer.parseInt(seekBar.group(1));
    }

    private void assertShows(String... parts) {
        String screen = host.screen();
        for (String part : parts) {
            // The failure message includes the whole screen text, so it shows what was there
            // instead.
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        host.start();
        host.act("tap 1");
        assertShows("  Wall Clock\n  0:00\n  0:05\n", "> Wall Clock\n", "seek bar: 0/5000", "prev pause next");
        host.act("wait 3000");
        // "seek bar: 2" is a prefix match, so any progress from 2000 to 2999 passes.
        assertShows("  0:02\n  0:05\n", "seek bar: 2");
    }

    @Test
    public void theButtonsAndStopDriveThePlayer() throws Exception {
        host.start();
        host.act("tap 1");
        host.act("click pause");
        assertShows("prev play next");
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        View currentTime = host.activity.findViewById(R.id.time_current);
        // While paused, the current time is expected to hide after 500 ms and show again after
        // another 500.
        host.act("wait 500");
        assertEquals(View.INVISIBLE, currentTime.getVisibility());
        host.act("wait 500");
        assertEquals(View.VISIBLE, currentTime.getVisibility());
        host.act("click play");
        assertShows("prev pause next");
        host.act("click next");
        assertShows("> Pocket Watch\n", "  0:04\n");
        host.act("click prev");
        // Two steps back from Pocket Watch pass Wall Clock and reach Grandfather Clock.
        host.act("click prev");
        assertShows("> Grandfather Clock\n", "  0:06\n");
        host.act("click pause");
        // Tapping another track while paused restarts playback instead of resuming, because the
        // paused player holds a different index.
        host.act("tap 2");
        assertEquals(AudioService.PlayerState.Playing, service().getState());
        assertEquals(4000, service().getDuration());
        host.act("menu stop");
        assertShows("seek bar: 0/", "prev play next");
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void aRelaunchKeepsThePlayingTrackCurrent() throws Exception {
        host.start();
        host.act("tap 1");
        host.act("quit");
        host.act("wait 300");
        // After the relaunch, the track started before quitting is still marked as current.
        assertShows("Sounds\n  Wall Clock\n", "> Wall Clock\n");
        host.act("click next");
        assertShows("> Pocket Watch\n", "seek bar: 0/4000");
    }

    @Test
    public void theSeekBarMovesPlayback() throws Exception {
        host.start();
        host.act("tap 0");
        host.act("seek 4000");
        assertEquals(4000, progress());
        // The check is "at least 4000" because playback keeps moving after the seek.
        assertTrue(service().getCurrentPosition() >= 4000);
    }

    @Test
    public void shuffleAndRepeatSurviveARestartAndRuleTheTrackEnd() throws Exception {
        host.start();
        host.act("click indicator_shuffle");
        assertShows("toast: Shuffle is on");
        host.act("click indicator_repeat");
        assertShows("toast: Repeating the current track");
        host.act("quit");
        // The modes set before quitting are expected back after the restart.
        host.act("tap 3");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.act("wait 3500");
        // With ONE_TRACK, the ended Kitchen Timer plays again instead of stopping.
        assertShows("> Kitchen Timer\n", "prev pause next");
        host.act("click indicator_repeat");
        assertShows("toast: Repeating all tracks");
        host.act("wait 3000");
        Playlist playlist = service().getPlaylist();
        // With ALL_TRACKS, the next track follows index 3 in the shuffle order and wraps with % 4
        // over the four tracks: order [2, 3, 0, 1] expects index 0.
        assertEquals(playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(3) + 1) % 4), (Integer)playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service().getState());
    }

    @Test
    public void withRepeatOffPlaybackStopsAfterTheLastTrack() throws Exception {
        host.start();
        host.act("tap 3");
        host.act("wait 3500");
        // Kitchen Timer is last in sequential order, so with repeat OFF its end stops playback and
        // the seek bar goes back to 0.
        assertShows("> Kitchen Timer\n", "prev play next", "seek bar: 0/");
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void contextItemsPlayPauseRewindAndStopAGivenTrack() throws Exception {
        host.start();
        host.contextItem(14, 2);
        assertShows("> Pocket Watch\n", "prev pause next");
        host.act("wait 1500");
        host.contextItem(16, 2);
        assertEquals(AudioService.PlayerState.Paused, service().getState());
        host.contextItem(18, 2);
        // The rewind item is expected to put the paused track back at position 0.
        assertEquals(0, service().getCurrentPosition());
        host.contextItem(15, 1);
        assertShows("> Wall Clock\n", "prev pause next");
        host.contextItem(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }
}
