package app.ui;

import android.content.DialogInterface;

import rx.Subscriber;

class DismissSubscriberListener implements DialogInterface.OnDismissListener {
    final Subscriber subscriber;

    /**
     * owner is ignored; only the subscriber is kept.
     */
    DismissSubscriberListener(Object owner, Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, however caused, emits an empty string and then completes.
        this.subscriber.onNext("");
        this.subscriber.onCompleted();
    }
}
