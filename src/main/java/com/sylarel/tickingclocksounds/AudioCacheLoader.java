/*
 * Loads a saved audio cache map from a private app file on the IntentService worker thread and
 * reports the outcome as a broadcast carrying the file name. The bytes are the Parcel form that
 * AudioCacheSaver writes, rebuilt through AudioCacheMap.CREATOR. A missing file counts as an empty
 * cache, and other read or parse failures count as an error. A cancel flag set by onDestroy turns
 * the result into a cancelled broadcast; it is checked both before and after the read.
 */
package com.sylarel.tickingclocksounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    /**
     * These extra keys are the same strings AudioCacheSaver uses, so a receiver reads the file
     * name from either service's broadcasts the same way.
     */
    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.tickingclocksounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.tickingclocksounds.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.sylarel.tickingclocksounds.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fileName, null);
            return;
        }
        final AudioCacheMap map;
        // The Parcel comes from a pool and is recycled in the finally block on every path,
        // including the early returns.
        final Parcel p = Parcel.obtain();
        try {
            final byte[] bytes = readFile(fileName);
            // unmarshall copies the raw bytes in and leaves the position at the end, so it must be
            // reset to 0 before the map is read back.
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            map = AudioCacheMap.CREATOR.createFromParcel(p);
        } catch (FileNotFoundException e) {
            /* No cache file yet: the cache is empty, and is saved under this name from now on. */
            broadcast(BROADCAST_LOADED, fileName, new AudioCacheMap());
            return;
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, fileName, null);
            return;
        } finally {
            p.recycle();
        }
        // A cancel that arrives during the read discards the map even though it loaded.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fileName, null);
        } else {
            broadcast(BROADCAST_LOADED, fileName, map);
        }
    }

    /**
     * Reads the whole private file into memory in 8 KB chunks; openFileInput throws
     * FileNotFoundException when the file does not exist, which onHandleIntent treats as an empty
     * cache.
     */
    private byte[] readFile(String fileName) throws IOException {
        try (FileInputStream in = openFileInput(fileName)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The map extra is left out when null, so cancelled and error broadcasts carry only the file
     * name.
     */
    private void broadcast(String action, String fileName, AudioCacheMap map) {
        final Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            bcast.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(bcast);
    }
}
