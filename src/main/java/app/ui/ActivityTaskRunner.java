package app.ui;

import android.app.Activity;

import rx.schedulers.Schedulers;

public class ActivityTaskRunner {


    public static void runWithActivityProgress(Activity activity, String message,
            final Runnable action) {
        int dialogDefault = c.d_2.r;
        final c.d_2 dialog = new c.d_2(activity, c.e_2.a);
        dialog.k(null, message, null);
        dialog.a(false);
        dialog.show();
        // The action runs inside the subscribe callback; the dialog is dismissed when the result
        // arrives.
        q4.a_2.a(new q4.a_2.a_3() {
            @Override
            public void a(Object o) {
                q4.b_2 subscriber = (q4.e_2) o;
                action.run();
                // Emits one value whose content is ignored; its arrival is what dismisses the
                // dialog.
                subscriber.e("");
            }
        }).i(Schedulers.io()).e(s4.a_2.a(), true).h(//
                new u4.b_2<Object>() {
                    @Override
                    public void a(Object result) {
                        dialog.dismiss();
                    }
                });
    }
}
