/*
 * Calls the given task every 500 ms on the main looper's thread, first half a second after
 * start(). Each tick posts itself again. stop() both clears the running flag and removes the
 * queued tick, so no further run happens after it.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval from start() until stop(): the screens use
 * it to blink the elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked first, so a tick that already got past removeCallbacks neither runs the task
            // nor schedules itself again.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
