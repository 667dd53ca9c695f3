/*
 * A single runnable posts itself back onto the main looper after each tick, so the loop lives
 * until removed; restart removes any pending copy first, so repeated restarts never run two loops,
 * and the first tick comes half a second later rather than at once.
 */
package com.galvolix.kumpulanlaguminang;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from restart until stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(final Runnable tick) {
        this.tick = tick;
    }

    void restart() {
        stop();
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
