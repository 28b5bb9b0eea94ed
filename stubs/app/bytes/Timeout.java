// Stand-in (stubs/): okio 2.x Timeout, reduced to the time limit that AsyncTimeout watches.
package app.bytes;

import java.util.concurrent.TimeUnit;

public class Timeout {
    private long timeoutNanos;

    public Timeout timeout(long timeout, TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException("timeout < 0: " + timeout);
        timeoutNanos = unit.toNanos(timeout);
        return this;
    }

    public long timeoutNanos() {
        return timeoutNanos;
    }
}
