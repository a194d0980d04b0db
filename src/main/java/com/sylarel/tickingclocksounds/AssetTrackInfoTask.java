/*
 * Reads the title, artist, album and year tags of one asset on a background thread and hands them
 * to the callback through TrackInfoTask. Any failure gives the shared empty TrackInfo.
 */
package com.sylarel.tickingclocksounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file. */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's own byte range within the descriptor's file is read, given by its
            // start offset and length.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
            try {
                fd.close();
            } catch (Exception e) {
            }
        }
    }
}
