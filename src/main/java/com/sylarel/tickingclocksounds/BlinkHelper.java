package com.sylarel.tickingclocksounds;

import android.os.Handler;

/** Runs a blink step every {@code delay} milliseconds while {@code running}. */
final class BlinkHelper {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable task;

    BlinkHelper(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
