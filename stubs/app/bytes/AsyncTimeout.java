// Stand-in (stubs/): okio 2.x AsyncTimeout: between enter() and exit() a watchdog thread calls timedOut() once the
// time limit has passed.
package app.bytes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncTimeout extends Timeout {
    private static final ScheduledExecutorService WATCHDOG = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "Okio Watchdog");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduledFuture<?> pending;
    private AtomicBoolean fired;

    public final synchronized void enter() {
        if (pending != null) throw new IllegalStateException("Unbalanced enter/exit");
        long nanos = timeoutNanos();
        // Only the timeout counts here, as this stub's Timeout has no deadline; okio also arms the
        // watchdog for a deadline when the timeout is zero.
        if (nanos == 0) return;
        final AtomicBoolean flag = new AtomicBoolean();
        fired = flag;
        pending = WATCHDOG.schedule(() -> {
            flag.set(true);
            timedOut();
        }, nanos, TimeUnit.NANOSECONDS);
    }

    /** Returns true if the timeout fired before this call. */
    public final synchronized boolean exit() {
        if (pending == null) return false;
        pending.cancel(false);
        pending = null;
        return fired.get();
    }

    protected IOException newTimeoutException(IOException cause) {
        InterruptedIOException e = new InterruptedIOException("timeout");
        if (cause != null) e.initCause(cause);
        return e;
    }

    protected void timedOut() {
    }
}
