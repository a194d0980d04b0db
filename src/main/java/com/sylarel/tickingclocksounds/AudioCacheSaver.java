/*
 * Writes an audio cache map to a private app file on the IntentService worker thread, in the
 * Parcel form that AudioCacheLoader reads back. The file is replaced each time. The outcome goes
 * out as a broadcast that holds only the file name. It is saved, or cancelled once onDestroy has
 * run, or an error when the map is missing, the name is null or empty, or the write fails.
 */
package com.sylarel.tickingclocksounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.tickingclocksounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.tickingclocksounds.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.sylarel.tickingclocksounds.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /* Note: This runs on a separate thread! */
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (map == null || fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fileName);
            return;
        }
        final Parcel p = Parcel.obtain();
        // MODE_PRIVATE truncates any existing file, so the whole map is rewritten each time.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeToParcel(p, 0);
            // marshall gives the raw Parcel bytes, which are meant only to be read back by
            // Parcel.unmarshall, as AudioCacheLoader does.
            out.write(p.marshall());
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        } finally {
            p.recycle();
        }
        // A cancel during the write leaves the written file in place but still reports cancelled.
        broadcast(cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED, fileName);
    }

    private void broadcast(String action, String fileName) {
        final Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(bcast);
    }
}
