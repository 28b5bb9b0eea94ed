/*
 * Shows a modal dialog with the message and runs the task on the RxJava io scheduler. After the
 * task emits its empty-string signal and completes, the dialog is dismissed on the Android main
 * thread.
 */
package app.ui;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ContextTaskRunner {

    public static void runWithContextProgress(String message, Context context, final Runnable action) {
        final MaterialDialog dialog = new MaterialDialog(context, ModalDialog.INSTANCE);
        dialog.message(null, message, null);
        // cancelable is not set here, unlike in ActivityTaskRunner.
        dialog.show();
        // The order of observeOn and subscribeOn does not change the threading: the task still
        // runs on io, and the result still arrives on the main thread.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override public void call(Subscriber<? super String> subscriber) {
                action.run();
                subscriber.onNext("");
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread(), true).subscribeOn(Schedulers.io()).subscribe(//
                new Action1<String>() {
                    @Override public void call(String result) {
                        dialog.dismiss();
                    }
                });
    }
}
