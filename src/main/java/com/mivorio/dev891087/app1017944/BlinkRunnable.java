/*
 * Repeats a task on the main looper: start() schedules the first pass, and each pass schedules the
 * next until stop() clears the flag and the pending post.
 */
package com.mivorio.dev891087.app1017944;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink
 * the current time while playback is paused.
 */
public class BlinkRunnable implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Checked in run(), so a pass that is already due after stop() ends the chain instead of
     * rescheduling.
     */
    private boolean running;

    public BlinkRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Dropping any pending post first keeps a second start() from running two chains side by
        // side.
        handler.removeCallbacks(this);
        running = true;
        // The first pass runs after one interval, not at once.
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running)
            return;
        task.run();
        // The next pass is posted after the task finishes, so the interval counts from the end of
        // each pass.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
