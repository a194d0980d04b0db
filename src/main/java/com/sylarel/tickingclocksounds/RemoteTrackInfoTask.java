/*
 * Reads the tags of a remote file by its URL on a background thread; any failure gives the shared
 * empty TrackInfo.
 */
package com.sylarel.tickingclocksounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file. */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and the empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
