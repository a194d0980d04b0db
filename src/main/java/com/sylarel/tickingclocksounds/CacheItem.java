/*
 * Holds the mutable state of one cached track, read and written directly by AudioCacheMap. A new
 * item starts with an empty path, zero progress, state NONE and not completed.
 */
package com.sylarel.tickingclocksounds;

class CacheItem {

    boolean completed;
    CacheItem.CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }
}
