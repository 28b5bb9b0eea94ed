/*
 * Subscribes the downstream subscriber to the parent's source at the moment the worker runs this
 * action, and unsubscribes the worker once the source ends. The inner Subscriber is built from
 * actual, so the two share one subscription list; onNext passes values straight through.
 */
package app.rx;

import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;

/**
 * Run on the worker: subscribes the subscriber to the source there, and releases the worker once
 * the source ends.
 */
final class SubscribeAction<T> implements Action0 {
    private final ScheduledSubscribe<T> parent;
    private final Subscriber<? super T> actual;
    private final Scheduler.Worker worker;

    SubscribeAction(ScheduledSubscribe<T> parent, Subscriber<? super T> actual, Scheduler.Worker worker) {
        this.parent = parent;
        this.actual = actual;
        this.worker = worker;
    }

    @Override
    public void call() {
        parent.source.unsafeSubscribe(new Subscriber<T>(actual) {
            @Override
            public void onNext(T t) {
                actual.onNext(t);
            }

            @Override
            public void onError(Throwable e) {
                try {
                    actual.onError(e);
                } finally {
                    // In finally, so the worker is released even when the downstream onError
                    // throws.
                    worker.unsubscribe();
                }
            }

            @Override
            public void onCompleted() {
                try {
                    actual.onCompleted();
                } finally {
                    worker.unsubscribe();
                }
            }
        });
    }
}
