package com.sylarel.tickingclocksounds;

final class Audio239335$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio239335 activity;

    Audio239335$17(final Audio239335 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.killTrackInfoLoadTask();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.checkTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.killHideVolumeControlTask();
        this.activity.showDialog(2);
    }
}
