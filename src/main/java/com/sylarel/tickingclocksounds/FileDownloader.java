/*
 * Downloads one URL to a file per intent on the IntentService worker thread and reports each
 * outcome by broadcast: DOWNLOADING once the response is accepted, then DOWNLOADED, CANCELLED or
 * ERROR. A cancel intent is seen twice. onStartCommand records its URI at once on the main thread,
 * and the copy loop checks that URI between chunks. The same intent later reaches onHandleIntent
 * in queue order. The volatile cancelledUri is the only state the two threads share.
 */
package com.sylarel.tickingclocksounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.sylarel.tickingclocksounds.FileDownloader.action.CANCEL";

    /// URI whose download should stop, set from the main thread while the worker is busy
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Intents are handled one at a time on a worker thread, so a cancel request
         * has to be noted here, before it is queued. */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /* Note: This runs on a separate thread! */
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            /* The downloads queued before this cancel have all been handled, so the cancel is spent. */
            if (intent != null && cancelledUri != null && cancelledUri.equals(intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI"))) {
                cancelledUri = null;
            }
            return;
        }
        // FROM_URI and TO_PATH are needed. The Accept header, the autoplay flag and the list of
        // refused MIME types may be absent.
        final String fromUri = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.sylarel.tickingclocksounds.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sylarel.tickingclocksounds.extra.UNACCEPTABLE_MIME_TYPES");

        final File file = new File(toPath);
        boolean writing = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            final int code = conn.getResponseCode();
            // Any status of 400 or more fails before the file is touched; a 404, for example,
            // gives the message "HTTP error 404".
            if (code >= 400) {
                throw new IOException("HTTP error " + code);
            }
            final String contentType = conn.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=UTF-8" is checked as
                // "audio/mpeg".
                final String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }

            sendBroadcast(broadcast("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADING", fromUri)
                    .putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", toPath));
            // A cancel that came in before this download began stops it before the first read; the
            // output file is still opened, then deleted.
            boolean stopped = fromUri.equals(cancelledUri);
            // From here on a failure may leave a partial file, which the catch deletes. Failures
            // before this point leave any existing file at the path alone.
            writing = true;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs between chunks of up to 8192 bytes, so a cancel stops the
                // copy after at most one more chunk.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    stopped = fromUri.equals(cancelledUri);
                }
            }
            if (stopped) {
                file.delete();
                // The cancel is used up by this download, so a later download of the same URI goes
                // ahead.
                cancelledUri = null;
                sendBroadcast(broadcast("com.sylarel.tickingclocksounds.FileDownloader.broadcast.CANCELLED", fromUri));
            } else {
                sendBroadcast(broadcast("com.sylarel.tickingclocksounds.FileDownloader.broadcast.DOWNLOADED", fromUri)
                        .putExtra("com.sylarel.tickingclocksounds.extra.TO_PATH", toPath)
                        .putExtra("com.sylarel.tickingclocksounds.extra.AUTOPLAY", autoplay));
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            // Only an IOException becomes an ERROR broadcast, and its message is passed on as it
            // is.
            sendBroadcast(broadcast("com.sylarel.tickingclocksounds.FileDownloader.broadcast.ERROR", fromUri)
                    .putExtra("com.sylarel.tickingclocksounds.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // The connection is closed on every path once it has been opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Intent broadcast(String action, String fromUri) {
        final Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.sylarel.tickingclocksounds.extra.FROM_URI", fromUri);
        return bcast;
    }
}
