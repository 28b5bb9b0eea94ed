package com.valrovo.net.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.book.DbTestSupport;
import standin.StandInServer;

/**
 * Robolectric runs no service by itself and gives every test a new application: this drops the
 * download singletons, points the app at the stand-in, and runs FileDownloader's service and the
 * main looper until a condition holds.
 */
public final class DlTestSupport {
    public static void reset(StandInServer server) throws Exception {
        DbTestSupport.reset(server);
        // The service of the previous test's application is gone.
        FileDownloader.getImpl().unBindService();
        // Robolectric drops queued main-thread messages between tests: FileDownloader posts each event at once.
        FileDownloader.setGlobalPost2UIInterval(0);
        DownloadStore.getInstance().clearListener();
        gate.drainPermits();
        // FileDownloader checks the free space before it writes.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().endsWith("SharedMainProcessService"))
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** How many listeners hear the book downloads. */
    public static int bookListeners() {
        return DownloadRecords.getInstance().getListeners(false).size();
    }

    public static final List<String> ranges = new ArrayList<>();
    public static final Semaphore gate = new Semaphore(0);

    /** A stand-in route: book 101's file from the asked offset on; after 80 KB it waits until the test opens the gate. */
    public static void slowly(StandInServer.Exchange ex) throws Exception {
        byte[] data = Files.readAllBytes(new File("stubs/standin/files/101.ghm").toPath());
        String range = ex.http.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        int end = range != null && range.matches("bytes=\\d+-\\d+") ? Integer.parseInt(range.replaceAll(".*-", "")) : data.length - 1;
        ex.http.getResponseHeaders().set("ETag", "\"101\"");
        if (range != null)
            ex.http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        ex.http.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        try (OutputStream out = ex.http.getResponseBody()) {
            for (int i = start; i <= end; i += 4096) {
                out.write(data, i, Math.min(4096, end + 1 - i));
                out.flush();
                if (i - start > 80000 && !gate.tryAcquire(60, TimeUnit.SECONDS))
                    return;
            }
        }
    }
}
