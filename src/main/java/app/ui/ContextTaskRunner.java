package app.ui;

import android.content.Context;

import rx.schedulers.Schedulers;

public class ContextTaskRunner {

    public static void runWithContextProgress(String message, Context context, final Runnable action) {
        int dialogDefault = c.d_2.r;
        final c.d_2 dialog = new c.d_2(context, c.e_2.a);
        dialog.k(null, message, null);
        dialog.show();
        // The action runs inside the subscribe callback; the dialog is dismissed when the single
        // result arrives.
        q4.a_2.a(new q4.a_2.a_3() {
            @Override public void a(Object o) {
                q4.b_2 subscriber = (q4.e_2) o;
                action.run();
                // The empty string only signals that the action finished; its content is never
                // read.
                subscriber.e("");
                subscriber.d();
            }
        }).e(s4.a_2.a(), true).i(Schedulers.io()).h(//
                new u4.b_2<String>() {
                    @Override public void a(String result) {
                        dialog.dismiss();
                    }
                });
    }
}
