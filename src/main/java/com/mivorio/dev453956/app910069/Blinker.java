package com.mivorio.dev453956.app910069;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every {@link #delay} ms on the main thread while {@link #running} is set. The
 * owner starts it by posting {@link #task} on {@link #handler} and setting running, and stops it
 * by removing the task and clearing running.
 */
public class Blinker {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delay = 500;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // This is checked on each run, so clearing running stops the loop even when a run
                // is already queued.
                if (running) {
                    runnable.run();
                    // The task is reposted after the runnable, so a change to delay applies from
                    // the next tick.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
