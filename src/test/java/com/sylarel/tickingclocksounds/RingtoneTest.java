/*
 * Tests sharing a track and setting tracks as the ringtone, notification and alarm sound, both
 * through the Start host's screen text and by starting the service directly. screenAfter performs
 * one action line and returns what the screen then shows, including started intents, permission
 * requests and the system sounds now set. The host's MediaStore keeps every inserted row, and a
 * settings value is that store's URI whose id is the row's position plus one, which is how the
 * tests find the row for a sound. The settings switch starts off after each host setup, so the
 * tests either walk through the dialogs and grants or set both up front.
 */
package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefixes both the service's extras and its RINGTONE_SET broadcast.
     */
    private static final String EXTRA = "com.sylarel.tickingclocksounds.SetRingtoneService.";
    private final Start host = new Start();
    private final Application app = RuntimeEnvironment.getApplication();

    private String screenAfter(String action) {
        host.act(action);
        return host.screen();
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        host.start();
        // "menu share" acts on the current track, which is the first at launch; "hold 2 Share"
        // long-presses row 2 and picks Share from its menu.
        assertTrue(screenAfter("menu share").contains("started: android.intent.action.SEND text/plain Listening to Grandfather Clock\n"));
        assertTrue(screenAfter("hold 2 Share").contains("started: android.intent.action.SEND text/plain Listening to Pocket Watch\n"));
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceSettingsAndStorageAreAllowed() throws Exception {
        host.start();
        // With the switch off, the request first shows an explanation; ok opens the system
        // settings screen, the first allow turns the switch on and returns, then storage is asked
        // for and the second allow grants it.
        assertTrue(screenAfter("hold 1 Set as ringtone").contains("Allow this app to change the system settings"));
        assertTrue(screenAfter("ok").contains("started: android.settings.action.MANAGE_WRITE_SETTINGS"));
        assertTrue(screenAfter("allow").contains("asks for: android.permission.WRITE_EXTERNAL_STORAGE"));
        // The copy goes into the public Ringtones folder under the track's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "wall_clock.wav");
        assertTrue(screenAfter("allow").contains("system ringtone: Wall Clock (" + copy.getPath() + ")"));
        // The copy must be as long as the asset.
        assertEquals(app.getAssets().openFd("Audio239335/wall_clock.wav").getLength(), copy.length());
    }

    @Test
    public void eachSoundTypeLandsInItsOwnPlace() {
        host.device();
        // Each row holds the RingtoneManager type passed in, the settings key it must set, the
        // public folder the copy must land in, and the MediaStore flag that must be true for that
        // type alone.
        Object[][] types = {
            {RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] type : types) {
            app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("pocket_watch.wav", "Pocket Watch", "", AudioItem.ItemType.FILE))
                .putExtra(EXTRA + "AUDIO_FOLDER", "Audio239335")
                .putExtra(EXTRA + "RINGTONE_TYPE", (int)type[0]));
            host.idle();
            Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), (String)type[1]));
            // The settings value is a MediaStore URI; its id minus one indexes the host's list of
            // inserted rows.
            ContentValues row = host.mediaStore.rows.get((int)ContentUris.parseId(uri) - 1);
            File copy = new File(Environment.getExternalStoragePublicDirectory((String)type[2]), "pocket_watch.wav");
            assertTrue(copy.exists());
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (Object[] other : types) {
                // The other two flags must be present and false, since a missing flag reads as
                // null and fails the comparison.
                assertEquals(other == type, row.getAsBoolean((String)other[3]));
            }
        }
        // One RINGTONE_SET broadcast per type.
        assertEquals(3, Start.sent(EXTRA + "RINGTONE_SET").size());
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        host.start();
        host.act("hold 1 Set as ringtone");
        // Cancelling the explanation starts no settings screen.
        assertFalse(screenAfter("cancel").contains("started:"));
        host.act("hold 1 Set as ringtone");
        host.act("ok");
        host.act("allow");
        // The denial is delivered by hand, as the host's allow only ever grants; afterwards
        // nothing is written to settings or MediaStore.
        host.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_DENIED});
        host.idle();
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(host.mediaStore.rows.isEmpty());
    }

    @Test
    public void aRemoteTrackIsCopiedFromItsUrl() throws Exception {
        byte[] wav = app.getAssets().open("Audio239335/pocket_watch.wav").readAllBytes();
        // A local server on a free port serves the asset, so the url-type track downloads real WAV
        // bytes.
        HttpServer server = Start.server();
        Start.serve(server, "/tick.wav", "audio/x-wav", wav);
        host.start(Start.playlist("{\"uri\": \"" + Start.url(server, "/tick.wav") + "\", \"title\": \"Remote Tick\", \"type\": \"url\"}"));
        // Switch and permission are granted up front, so a single hold is enough.
        Start.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String screen = screenAfter("hold 0 Set as notification sound");
        // Stopped only after screenAfter returns, since the download runs while act idles.
        server.stop(0);
        // The copy is named from the URL's last path segment, not from the track's title.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tick.wav");
        assertTrue(screen, screen.contains("system notification: Remote Tick (" + copy.getPath() + ")"));
        assertEquals(wav.length, copy.length());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        // This URI is never fetched: a stream-type track is refused with a toast, and no alarm
        // setting is written.
        host.start(Start.playlist("{\"uri\": \"http://127.0.0.1:8000/stream\", \"title\": \"Clock Radio\", \"type\": \"stream\"}"));
        Start.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(screenAfter("hold 0 Set as alarm sound").contains("toast: A live stream can't be set as the alarm sound\n"));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
