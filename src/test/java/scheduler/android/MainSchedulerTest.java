/*
 * Checks that a worker of MainScheduler runs nothing until the main looper runs, runs due work in
 * time order, and skips an action whose subscription was cancelled. After the worker itself is
 * unsubscribed, it must drop its pending delayed work and hand back already unsubscribed
 * subscriptions.
 */
package scheduler.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Scheduler;
import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class MainSchedulerTest {

    @Test
    public void runsWorkOnTheMainLooperDelayedAndCancelled() {
        Scheduler.Worker worker = MainScheduler.getInstance().createWorker();
        List<String> ran = new ArrayList<>();
        worker.schedule(() -> ran.add("now"));
        Subscription cancelled = worker.schedule(() -> ran.add("cancelled"));
        worker.schedule(() -> ran.add("later"), 100, TimeUnit.MILLISECONDS);
        cancelled.unsubscribe();
        assertTrue(ran.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now"), ran);
        // Moving the paused looper's clock by 100 ms makes the delayed action due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("now", "later"), ran);

        worker.schedule(() -> ran.add("dropped"), 50, TimeUnit.MILLISECONDS);
        worker.unsubscribe();
        assertTrue(worker.schedule(() -> ran.add("after")).isUnsubscribed());
        // The dropped action fell due at 50 ms, inside this 100 ms, so its absence shows that
        // unsubscribing the worker removed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("now", "later"), ran);
    }
}
