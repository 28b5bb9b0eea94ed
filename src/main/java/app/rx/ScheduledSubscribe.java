package app.rx;

/**
 * Runs a subscriber on its own worker taken from the scheduler.
 */
public final class ScheduledSubscribe<T> implements q4.a_2.a_3 {
    final q4.d_2 scheduler;
    final q4.a_2<T> source;

    public ScheduledSubscribe(q4.a_2<T> source, q4.d_2 scheduler) {
        this.scheduler = scheduler;
        this.source = source;
    }

    @Override
    public void a(Object o) {
        q4.e_2 subscriber = (q4.e_2) o;
        // A new worker per subscriber; it is passed to the subscriber before the subscribe action
        // is handed to it.
        final q4.d_2.a_2 inner = this.scheduler.createWorker();
        subscriber.f(inner);
        inner.c(new SubscribeAction(this, subscriber, inner));
    }
}
