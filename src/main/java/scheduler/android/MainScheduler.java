/*
 * Provides one process-wide Scheduler that runs work on Android's main looper, created the first
 * time it is asked for.
 */
package scheduler.android;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import rx.android.plugins.RxAndroidPlugins;

import rx.Scheduler;

public final class MainScheduler {

    private static final AtomicReference<MainScheduler> instance = new AtomicReference<>();

    private final Scheduler scheduler;


    public static Scheduler getInstance() {
        final AtomicReference<MainScheduler> ref = instance;
        // Lazy setup without a lock: if two threads race, compareAndSet lets one instance win. The
        // loser discards its own instance, loops and returns the winner's scheduler.
        for (;;) {
            MainScheduler mainScheduler = ref.get();
            if (mainScheduler != null) {
                return mainScheduler.scheduler;
            }
            MainScheduler update = new MainScheduler();
            if (ref.compareAndSet(null, update)) {
                return update.scheduler;
            }
        }
    }


    private MainScheduler() {
        RxAndroidPlugins.getInstance().getSchedulersHook();
        scheduler = new HandlerScheduler(Looper.getMainLooper());
    }

}
