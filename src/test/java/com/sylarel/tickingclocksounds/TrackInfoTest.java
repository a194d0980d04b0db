/*
 * Robolectric tests of how track info is fetched and shown. Whole-app checks drive a Start host
 * through text commands such as "hold 0 Track info" and "ok", then compare the rendered screen
 * text. Loader checks call doInBackground directly against a local HttpServer that serves a
 * comma-separated status page at /7.html. File tags come from metadata registered on
 * ShadowMediaMetadataRetriever.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a fresh
     * host.
     */
    private final Start host = new Start();

    /** What TrackInfoLoader makes of a stream whose server answers its status page with {@code page}. */
    private static TrackInfo statusFrom(String page) throws Exception {
        HttpServer server = Start.server();
        // The loader is handed the /stream URL yet the assertions expect numbers from /7.html on
        // the same server.
        Start.serve(server, "/7.html", "text/html", page.getBytes("UTF-8"));
        try {
            // Calling doInBackground directly runs the load synchronously on the test thread.
            return new TrackInfoLoader(null).doInBackground(Start.url(server, "/stream"));
        } finally {
            // Stopping in finally frees the server even when the loader throws; a delay of 0 means
            // it doesn't wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheTracksTitleAndDescription() throws Exception {
        host.start();
        host.act("hold 0 Track info");
        String screen = host.screen();
        // A ProgressDialog must have been shown, while the next line requires its text to be gone
        // from the screen by the time it is read.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertFalse(screen, screen.contains("Getting track info"));
        assertTrue(screen, screen.contains(
            "dialog:\n  Track info\n  Grandfather Clock\n  Description\n  A slow, deep tick from a tall case clock\n  OK\n"));
        host.act("ok");
        // After "ok" no dialog may remain, so the second track's dialog can't be mistaken for the
        // first.
        assertFalse(host.screen().contains("dialog:"));
        host.act("hold 1 Track info");
        assertTrue(host.screen().contains(
            "dialog:\n  Track info\n  Wall Clock\n  Description\n  The steady tick of a kitchen wall clock\n  OK\n"));
    }

    @Test
    public void aLiveStreamShowsWhatItsStatusPageReports() throws Exception {
        HttpServer server = Start.server();
        Start.serve(server, "/7.html", "text/html",
            "<html><body>3,1,7,100,5,128,Tick Tock, The Hours</body></html>".getBytes("UTF-8"));
        host.start(Start.playlist("{\"uri\": \"" + Start.url(server, "/stream")
            + "\", \"title\": \"Clock Radio\", \"description\": \"Live ticking\", \"type\": \"stream\"}"));
        host.act("hold 0 Track info");
        // The fetch has already happened inside act, so the server can stop before the screen is
        // read.
        server.stop(0);
        String screen = host.screen();
        assertTrue(screen, screen.contains("  Clock Radio\n\nTick Tock, The Hours\n  Stream\n  Status: online\n"
            + "Listeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps\n  Description\n  Live ticking\n"));
    }

    @Test
    public void onlyAWholeStatusPageGivesStreamInfo() throws Exception {
        TrackInfo info = statusFrom("<html><body>3,0,7,100,5,128,Song</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song", info.getSongTitle());
        // With only three fields the loader gives the shared empty instance, checked by identity.
        assertSame(TrackInfo.empty(), statusFrom("<html><body>3,1,7</body></html>"));
        // Seven fields that aren't numbers also give the empty instance.
        assertSame(TrackInfo.empty(), statusFrom("<html><body>a,b,c,d,e,f,Song</body></html>"));
        HttpServer gone = Start.server();
        gone.stop(0);
        // A stopped server leaves nobody answering the URL, so a failed connection gives the empty
        // instance too.
        assertSame(TrackInfo.empty(), new TrackInfoLoader(null).doInBackground(Start.url(gone, "/stream")));
    }

    @Test
    public void aFilesTagsAreReadWhenItHasThem() {
        String url = "http://127.0.0.1:9/tick.wav";
        // With no metadata registered for the URL, the task yields the empty instance.
        assertSame(TrackInfo.empty(), new RemoteTrackInfoTask(null).doInBackground(url));
        // The shadow keys metadata by data source, so these tags reach the task only through this
        // exact URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tick");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clockmaker");
        TrackInfo info = new RemoteTrackInfoTask(null).doInBackground(url);
        assertEquals("Tick", info.getSongTitle());
        assertEquals("Clockmaker", info.artist);
    }
}
