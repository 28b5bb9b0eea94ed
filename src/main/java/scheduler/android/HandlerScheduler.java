/*
 * Adapts an Android Handler to the RxJava Scheduler API so that actions run on that handler's
 * looper thread. Each worker posts its actions as messages tagged with itself, so unsubscribing
 * the worker drops everything it still has queued. Each returned ScheduledAction can cancel only
 * its own runnable. Exceptions thrown by an action are wrapped and handed to the running thread's
 * uncaught-exception handler.
 */
package scheduler.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import rx.functions.Action0;

import rx.exceptions.OnErrorNotImplementedException;

import rx.plugins.RxJavaPlugins;

import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.plugins.RxAndroidPlugins;

import rx.Scheduler;
import rx.Subscription;

import rx.subscriptions.Subscriptions;

class HandlerScheduler extends Scheduler {

    private final Handler handler;


    HandlerScheduler(Looper looper) {
        handler = new Handler(looper);
    }


    @Override
    public Worker createWorker() {
        // All workers share the scheduler's single handler and are kept apart only by the message
        // token.
        return new HandlerWorker(handler);
    }


    static final class ScheduledAction implements Runnable, Subscription {

        private final Action0 action;

        private final Handler handler;

        private volatile boolean unsubscribed;


        ScheduledAction(Action0 action, Handler handler) {
            this.action  = action;
            this.handler = handler;
        }


        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            // Removes this runnable if it is still queued; once it has started, this does not stop
            // it.
            handler.removeCallbacks(this);
        }


        @Override
        public void run() {
            try {
                action.call();
            } catch (Throwable e) {
                IllegalStateException ie;
                // OnErrorNotImplementedException means a subscriber had no onError, so the message
                // points there instead of reporting a generic fatal error.
                if (e instanceof OnErrorNotImplementedException) {
                    ie = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e);
                } else {
                    ie = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
                }
                RxJavaPlugins.getInstance().getErrorHandler();

                // The error goes to this thread's uncaught-exception handler instead of
                // propagating out of run.
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler()
                        .uncaughtException(thread, ie);
            }
        }

    }


    static class HandlerWorker extends Worker {

        private final RxAndroidSchedulersHook pluginHook;

        private final Handler handler;

        private volatile boolean unsubscribed;


        HandlerWorker(Handler handler) {
            this.handler = handler;
            this.pluginHook = RxAndroidPlugins.getInstance()
                    .getSchedulersHook();
        }


        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0L, TimeUnit.MILLISECONDS);
        }


        @Override
        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {
            // A worker that is already unsubscribed accepts no new work and returns a subscription
            // that is already unsubscribed.
            if (unsubscribed) {
                return Subscriptions.unsubscribed();
            }

            final ScheduledAction scheduledAction = new ScheduledAction(action, handler);
            Message message = Message.obtain(handler, scheduledAction);
            // tagged with this worker so unsubscribe() can drop every message still queued
            message.obj = this;
            // toMillis truncates, so a delay of 1500 microseconds becomes 1 ms and 500
            // microseconds becomes 0.
            handler.sendMessageDelayed(message, unit.toMillis(delayTime));
            // Checked again after posting: if unsubscribe ran between the first check and the
            // send, its removal may have missed this message, so it is removed here.
            if (unsubscribed) {
                handler.removeCallbacks(scheduledAction);
                return Subscriptions.unsubscribed();
            }

            return scheduledAction;
        }


        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public void unsubscribe() {
            // The flag is set before the messages are removed, so a concurrent schedule sees it on
            // its second check.
            unsubscribed = true;
            handler.removeCallbacksAndMessages(this);
        }

    }

}
