package com.sylarel.tickingclocksounds;

final class Audio239335$16 implements TrackInfoLoader.PlaylistListener {
    final AudioItem item;
    final Audio239335 activity;

    Audio239335$16(final Audio239335 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistError(final String s, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = s;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onPlaylistReady(final TrackInfoPage page) {
    	activity.loadTrackInfoByUrl(this.item, page);
    }
}
