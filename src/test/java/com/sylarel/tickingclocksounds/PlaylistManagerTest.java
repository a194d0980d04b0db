/*
 * Tests the playlist service's load, cancel and expand actions and the playlist file format,
 * driving the service through the Start host. load starts a LOAD through the application, lets the
 * host idle, then reads the status the service left behind. write and read use PlaylistReader
 * directly, so a file can be set up or checked without the service. Tests that call host.start
 * launch the screen first, while those that call only host.device set up the device without it.
 * Broadcast counts come from Start.sent, which filters by action every broadcast the application
 * has sent so far.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Joined to action and broadcast names; the extras use a different prefix without the
     * Audio239335 segment, spelled out in full at each use.
     */
    private static final String PREFIX = "com.sylarel.tickingclocksounds.Audio239335.PlaylistManager.";
    private final Start host = new Start();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the service with a one-day maximum age (86400000 ms) and reads the status only after
     * the host has idled, because the host's startService only posts the start to the main looper.
     */
    private PlaylistStatus load(String fileName) {
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio239335_PlaylistManager.class)
            .putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", fileName)
            .putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        // Without idle the start would still be queued, and the status would belong to the
        // previous load.
        host.idle();
        return Audio239335_PlaylistManager.getStatus(app);
    }

    /**
     * Mode 0 opens the app's private file for writing and replaces any earlier file of that name.
     */
    private void write(Playlist playlist, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(fileName, 0))) {
            new Playlist.PlaylistReader(playlist).write(out);
        }
    }

    /**
     * Parses the file without going through the service, so round-trip checks don't depend on the
     * service's status.
     */
    private Playlist read(String fileName) throws IOException {
        Playlist.PlaylistReader reader = new Playlist.PlaylistReader();
        reader.read(app, fileName);
        return new Playlist(reader, app);
    }

    @Test
    public void theFirstLaunchExpandsTheArraysAndSavesThePlaylist() throws Exception {
        host.start();
        // Launching alone ends with SAVED, so the launch both expands the resource arrays and
        // writes the playlist file.
        assertEquals(PlaylistStatus.SAVED, Audio239335_PlaylistManager.getStatus(app));
        // Read back from the file the launch writes; it must hold one item for each entry in the
        // titles array.
        Playlist saved = read("Audio239335_playlist.json");
        assertEquals(app.getResources().getStringArray(R.array.Audio239335_track_titles).length, saved.getCount());
        assertEquals("Grandfather Clock", saved.getItem(0).title);
    }

    @Test
    public void refreshShowsItsProgressWhileThePlaylistExpands() throws Exception {
        host.start();
        Menu menu = shadowOf(host.activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The action view is expanded straight after the click, before any idle, and collapses
        // once the expansion has finished.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        // The count of 2 covers the launch's expansion as well as this refresh.
        assertEquals(2, Start.sent(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void loadingTellsFreshStaleMissingAndUnreadableFilesApart() throws Exception {
        // Device only, with no launch, so no playlist is loaded or saved before these loads.
        host.device();
        // No file exists yet, so the first load is NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, load("list.json"));
        Playlist playlist = PlaylistTest.builder().build();
        write(playlist, "list.json");
        assertEquals(PlaylistStatus.FRESH, load("list.json"));
        assertEquals(playlist.items, Audio239335_PlaylistManager.getCurrentPlaylist().items);
        File file = app.getFileStreamPath("list.json");
        // Backdating by two days puts the file past the one-day maximum age that load passes, so
        // the same file now loads as STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(PlaylistStatus.STALE, load("list.json"));
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        // Text that is no playlist gives ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, load("list.json"));
        // Of the four loads, only the fresh one sends PLAYLIST_LOADED; the missing, stale and
        // unreadable ones each send PLAYLIST_NOT_LOADED.
        assertEquals(1, Start.sent(PREFIX + "broadcast.PLAYLIST_LOADED").size());
        assertEquals(3, Start.sent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").size());
    }

    @Test
    public void aCancelStopsTheLoadAndTheExpansionWaitingBehindIt() throws Exception {
        host.device();
        write(PlaylistTest.builder().build(), "list.json");
        // Built and called directly rather than through the host, so the cancel is handled before
        // the load's onHandleIntent with no queue in between.
        Audio239335_PlaylistManager manager = Robolectric.buildService(Audio239335_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand, and the load handled after it still ends as
        // CANCELLED_LOADING with no PLAYLIST_LOADED.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD")
            .putExtra("com.sylarel.tickingclocksounds.PlaylistManager.extra.FILENAME", "list.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio239335_PlaylistManager.getStatus(app));
        assertEquals(0, Start.sent(PREFIX + "broadcast.PLAYLIST_LOADED").size());
        // The expansion is skipped as well: the playlist set here must remain the very same
        // object, and no PLAYLIST_EXPANDED is sent.
        Playlist waiting = PlaylistTest.builder().build();
        Audio239335_PlaylistManager.setCurrentPlaylist(waiting);
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertSame(waiting, Audio239335_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, Start.sent(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void aPlaylistWrittenIsReadBackWhole() throws Exception {
        // Description, version, artist and year are set so the round trip covers them as well as
        // the id and items.
        Playlist playlist = PlaylistTest.builder().build();
        playlist.description = "Clocks";
        playlist.version = 2;
        playlist.items.get(0).artist = "Big Ben";
        playlist.items.get(0).year = "1859";
        write(playlist, "list.json");
        Playlist back = read("list.json");
        assertEquals(playlist.id, back.id);
        assertEquals(playlist.items, back.items);
        // Matches the part of the builder's path before its slash.
        assertEquals("Audio239335", back.folder);
        assertEquals("Clocks", back.description);
        assertEquals(2, back.version);
        assertEquals("Big Ben", back.items.get(0).artist);
        assertEquals("1859", back.items.get(0).year);
        // The third track's type string "stream" reads back as STREAM.
        assertEquals(AudioItem.ItemType.STREAM, back.items.get(2).type);
    }
}
