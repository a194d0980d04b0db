package com.sylarel.tickingclocksounds;

/** The SHOUTcast status page of a live stream. */
class TrackInfoPage {

    /**
     * Fixed at construction.
     */
    final String url;

    TrackInfoPage(String url) {
        this.url = url;
    }
}
