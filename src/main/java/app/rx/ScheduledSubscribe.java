/*
 * Subscribes on a scheduler by giving each subscription its own worker and scheduling an action
 * that receives this instance, the subscriber and that worker.
 */
package app.rx;

public final class ScheduledSubscribe<T> implements rx.Observable.OnSubscribe<T> {
    final rx.Scheduler scheduler;
    final rx.Observable<T> source;

    public ScheduledSubscribe(rx.Observable<T> source, rx.Scheduler scheduler) {
        this.scheduler = scheduler;
        this.source = source;
    }

    @Override
    public void call(rx.Subscriber<? super T> subscriber) {
        final rx.Scheduler.Worker inner = this.scheduler.createWorker();
        // Adding the worker to the subscriber means unsubscribing also unsubscribes the worker and
        // cancels its pending work.
        subscriber.add(inner);
        inner.schedule(new SubscribeAction(this, subscriber, inner));
    }
}
