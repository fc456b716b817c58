/*
 * A Runnable that posts itself again on the main looper, used as a repeating timer.
 */
package com.dalnolix.marshmellonewsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread. The caller posts blinkRunnable to handler and sets
 * running; each run calls the task and posts itself again after interval while running is set.
 * Stopping means removing blinkRunnable from handler and clearing running.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;
    public boolean running;
    public long interval = 500;

    public BlinkTimer(final Runnable task) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is read after the task, so clearing it lets the current run finish but
                // stops the rescheduling; a run already posted still fires unless it is removed
                // from handler.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
