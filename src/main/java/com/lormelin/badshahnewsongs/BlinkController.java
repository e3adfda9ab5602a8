/*
 * Each run of the action posts the same Runnable again, so runs repeat every INTERVAL ms until
 * stop() removes the pending post, and the first run waits one interval.
 */
package com.lormelin.badshahnewsongs;

import android.os.Handler;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class BlinkController {

    private static final long INTERVAL = 500;
    private final Handler handler = new Handler();
    private final Runnable blink;
    private boolean running;

    public BlinkController(final Runnable action) {
        blink = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // The flag keeps a second start() from adding a parallel chain of posts.
        if (!running) {
            running = true;
            handler.postDelayed(blink, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
