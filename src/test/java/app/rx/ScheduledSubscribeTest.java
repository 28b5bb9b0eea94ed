/*
 * Checks that ScheduledSubscribe, passed to Observable.create, subscribes to its source on the
 * scheduler it was given. The source's first item is the name of the thread that ran its callable,
 * and that name must be one of the new-thread scheduler's. The concatenated "done" item must then
 * follow it.
 */
package app.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import rx.schedulers.Schedulers;

// rx looks for Android classes when it starts, so it runs where they work
@RunWith(RobolectricTestRunner.class)
public class ScheduledSubscribeTest {

    @Test
    @SuppressWarnings("unchecked")
    public void subscribesToTheSourceOnTheSchedulersThread() {
        Observable<String> source = Observable.fromCallable(() -> Thread.currentThread().getName()).concatWith(Observable.just("done"));
        Observable<String> scheduled = Observable.create(new ScheduledSubscribe<>(source, Schedulers.newThread()));
        List<String> got = scheduled.toList().toBlocking().single();
        assertTrue(got.get(0), got.get(0).startsWith("RxNewThreadScheduler"));
        assertEquals("done", got.get(1));
    }
}
