/*
 * Callback that receives a track's tags or a live stream's status.
 */
package com.sylarel.tickingclocksounds;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
