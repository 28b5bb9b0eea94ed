/*
 * Worker-thread target that receives an event's origin, name, parameters and timestamp.
 */
package app.analytics;

import android.os.Bundle;

import androidx.annotation.WorkerThread;

public interface EventSink {
    @WorkerThread
    void dispatch(String origin, String name, Bundle params, long timestamp);
}
