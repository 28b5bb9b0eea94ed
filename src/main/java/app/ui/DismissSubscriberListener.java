package app.ui;

import android.content.DialogInterface;

class DismissSubscriberListener implements DialogInterface.OnDismissListener {
    final q4.e_2 subscriber;

    /**
     * owner is ignored; only the subscriber is kept.
     */
    DismissSubscriberListener(Object owner, q4.e_2 subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onDismiss(DialogInterface paramDialogInterface) {
        // Every dismissal, however caused, emits an empty string and then calls d().
        this.subscriber.e("");
        this.subscriber.d();
    }
}
