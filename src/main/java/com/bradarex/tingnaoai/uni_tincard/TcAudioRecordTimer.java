/*
 * Runs one Runnable once after a delay on a new java.util.Timer; each schedule call first cancels
 * any earlier timer and task.
 */
package com.bradarex.tingnaoai.uni_tincard;

import java.util.Timer;
import java.util.TimerTask;

public class TcAudioRecordTimer {

    private Timer timer;
    private TimerTask task;

    public void schedule(long delay, Runnable runnable) {
        cancel();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
                // This resolves to the TimerTask's own cancel, not the outer method, so the timer
                // field stays set until the next cancel or schedule.
                cancel();
            }
        };
        timer.schedule(task, delay);
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
