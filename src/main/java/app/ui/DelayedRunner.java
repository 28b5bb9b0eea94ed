package app.ui;

import android.os.Handler;

/**
 * A utility class that allows scheduling a task to run after a delay, replacing any previously scheduled task.
 */
public class DelayedRunner {

    /**
     * Fixed at construction; every scheduled task waits this long.
     */
    private long delayMillis;

    /**
     * Constructs a new DelayedRunner with the specified delay.
     *
     * @param delayMillis the delay in milliseconds before the task is executed
     */
    public DelayedRunner(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Bound to the looper of the thread that constructs this runner, so tasks run on that thread.
     */
    Handler handler = new Handler();
    Runnable pendingTask;

    /**
     * Schedules a new task to run after the configured delay. Any previously scheduled but not-yet-executed task
     * will be canceled.
     *
     * @param task the runnable task to execute
     */
    public void schedule(Runnable task) {
        // Remove any previously scheduled task
        handler.removeCallbacks(pendingTask);
        // Kept so the next call can cancel it; removeCallbacks matches by this same instance.
        pendingTask = task;
        handler.postDelayed(task, delayMillis);
    }
}
