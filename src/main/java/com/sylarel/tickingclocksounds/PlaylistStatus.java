package com.sylarel.tickingclocksounds;

/** What the playlist manager is doing, or last did. */
enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each phase lists its running value first, then the ways it can end.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
