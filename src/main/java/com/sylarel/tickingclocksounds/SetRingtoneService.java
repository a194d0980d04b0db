/*
 * Works on the IntentService worker thread. It reads the track, the target sound type and the
 * asset folder from the intent, then copies the audio into the public folder for that type. It
 * registers the copy with MediaStore and sets it as the system default. The result is one
 * broadcast with no extras: RINGTONE_SET when the MediaStore insert returns a URI, and ERROR
 * otherwise.
 */
package com.sylarel.tickingclocksounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Copies an asset or a remote track to the public sounds folder and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.sylarel.tickingclocksounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.sylarel.tickingclocksounds.SetRingtoneService.AUDIO_FOLDER");
        // Defaults to -1 when the extra is missing, which matches no case below and so leads to
        // ERROR.
        int type = intent.getIntExtra("com.sylarel.tickingclocksounds.SetRingtoneService.RINGTONE_TYPE", -1);

        String directory = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        }

        String action = "com.sylarel.tickingclocksounds.SetRingtoneService.ERROR";
        if (item != null && directory != null) {
            try {
                String assetPath = item.uri;
                // Assets live under the playlist folder, so folder "sounds" and uri "tick.mp3"
                // open the asset sounds/tick.mp3; remote items use the uri as it is.
                if (folder != null && ! "".equals(folder)) {
                    assetPath = folder + "/" + assetPath;
                }
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                // The copy is named after the last part of the uri, and an existing file with that
                // name is overwritten.
                File file = new File(dir, new File(item.uri).getName());

                // try-with-resources closes both streams, even when the copy fails.
                try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
                        OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }

                String path = file.getAbsolutePath();
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
                // Exactly one of these three flags is true, matching the requested type.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri != null) {
                    // If this throws, action stays ERROR, because it is only changed on the next
                    // line.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = "com.sylarel.tickingclocksounds.SetRingtoneService.RINGTONE_SET";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        broadcast(action);
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
