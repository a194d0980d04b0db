package com.sylarel.tickingclocksounds;

/** What is known about a track: its tags, or the SHOUTcast status of a live stream. */
class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    String artist;
    String album;
    String year;
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle) {
        this.songTitle = (songTitle != null ? songTitle : "");
    }

    /** The one shared instance meaning "nothing known"; compared by reference. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
