/*
 * Repeats a task on the main thread every half second from start() until stop(), with the first
 * run one interval after start().
 */
package com.obrerix.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread while started, first after one interval: the
 * screens blink a view with it.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Re-posting itself after each run keeps the task repeating until stop() removes
                // the pending tick.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the blinking; a timer already started goes on at its own pace. */
    public void start() {
        // Clearing any pending tick first means a second start() restarts the wait from a full
        // interval and never leaves two ticks queued.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
