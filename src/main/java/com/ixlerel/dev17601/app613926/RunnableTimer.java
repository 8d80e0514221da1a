/*
 * Repeats a runnable on the main looper by having each tick post itself again after it runs.
 */
package com.ixlerel.dev17601.app613926;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms between start() and stop() (the screens blink
 * the time label with it while paused).
 */
public class RunnableTimer {
    private static final long INTERVAL_MS = 500L;

    /**
     * The handler is bound to the main looper, so the runnable runs on the main thread whichever
     * thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The runnable runs before the next post, so the first run comes right after start and
            // each interval counts from the end of the previous run.
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public RunnableTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starting a running timer restarts it, so it never ticks twice per interval. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
