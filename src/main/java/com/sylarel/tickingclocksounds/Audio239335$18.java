package com.sylarel.tickingclocksounds;

final class Audio239335$18 implements Runnable {
    final AudioItem item;
    final Audio239335 activity;

    Audio239335$18(final Audio239335 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.killTrackInfoLoadTask();
        this.activity.killHideVolumeControlTask();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.checkTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
