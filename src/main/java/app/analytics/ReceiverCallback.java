/*
 * Pairs onReceive with goAsync, whose PendingResult lets broadcast work finish after onReceive
 * returns.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ReceiverCallback {
    BroadcastReceiver.PendingResult goAsync();

    void onReceive(Context context, Intent intent);
}
