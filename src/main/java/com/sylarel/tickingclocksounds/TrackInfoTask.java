/*
 * Base of the background tasks that produce a TrackInfo: subclasses fetch in doInBackground, and
 * onPostExecute passes the result to the callback on the main thread. readTags is their shared way
 * of turning MediaMetadataRetriever tags into a TrackInfo.
 */
package com.sylarel.tickingclocksounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    interface Callback {
        void finished(TrackInfo trackInfo);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.finished(trackInfo);
    }

    /** The title, artist, album and year tags, or TrackInfo.empty() when there are none. */
    protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is empty only when all four tags are missing; a missing title alone becomes
        // an empty song title in TrackInfo.
        if (title == null && artist == null && album == null && year == null) {
            return TrackInfo.empty();
        }
        TrackInfo trackInfo = new TrackInfo(title);
        trackInfo.artist = artist;
        trackInfo.album = album;
        trackInfo.year = year;
        return trackInfo;
    }
}
