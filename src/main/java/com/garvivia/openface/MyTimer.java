package com.garvivia.openface;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread, from start() until stop().
 */
public class MyTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int interval;
    private final Runnable task;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            // Checked after the task runs, so a task that calls stop() gets no further tick.
            if (running) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public MyTimer(int interval, Runnable task) {
        this.interval = interval;
        this.task = task;
    }

    /** Starting a timer that already runs adds no second tick. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, interval);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag alone would leave one queued tick that still runs the task; removing
        // it stops at once.
        handler.removeCallbacks(tick);
    }
}
