package com.sylarel.tickingclocksounds;

import android.widget.Toast;

final class Audio239335$19 implements Runnable {
    final Audio239335 activity;

    Audio239335$19(final Audio239335 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
