/*
 * Runs a blocking task on the RxJava io scheduler while a modal dialog shows the given message.
 * Once the task signals that it is done, the dialog is dismissed on the Android main thread.
 */
package app.ui;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ActivityTaskRunner {


    public static void runWithActivityProgress(Activity activity, String message,
            final Runnable action) {
        final MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.message(null, message, null);
        // Because the dialog is not cancelable, the user cannot close it early; it closes only
        // when an item reaches the main thread.
        dialog.cancelable(false);
        dialog.show();
        // subscribeOn moves action.run onto an io thread, and observeOn with delayError true hands
        // the result to the main thread for dismissal.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                action.run();
                // Only onNext is sent, never onCompleted; the empty string is just the signal that
                // triggers dismissal.
                subscriber.onNext("");
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread(), true).subscribe(//
                new Action1<String>() {
                    @Override
                    public void call(String result) {
                        dialog.dismiss();
                    }
                });
    }
}
