/*
 * Repeats a given Runnable on the main looper every PERIOD_MILLIS. The loop runs the tick and then
 * reposts itself. The running flag keeps a second start() from posting a second loop, and stop()
 * clears the flag and removes the pending post, so start() can be called again afterwards.
 */
package com.norterio.anittaatencion;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class Blinker {

    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running blinker changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes after one period, not immediately.
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
