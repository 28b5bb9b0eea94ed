package com.valrovo.reader.gui.view;

import static com.valrovo.net.download.DlTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valrovo.net.download.DlTestSupport;
import com.valrovo.reader.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Observable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.book.LibraryDatabase;
import app.download.DownloadManager;
import app.download.DownloadObject;
import ir.valrovo.reader.R;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest extends StandInTest {

    @BeforeClass
    public static void slowRoute() throws Exception {
        // Read once so the whole-file route can send the book and a test can write a prefix of it
        // as a broken-off partial file.
        book101 = java.nio.file.Files.readAllBytes(new File("stubs/standin/files/101.ghm").toPath());
        server.route("/slow/", DlTestSupport::slowly);
        // A server that ignores Range: book 101 whole, once it no longer refuses.
        server.route("/whole/", ex -> {
            // While refuse is set every request fails with 503, so a download ends in ERROR and
            // stays in the list for a later retry.
            if (refuse) {
                ex.error(503, "busy", 0);
                return;
            }
            // Answers 200 with the full length whatever Range the client sent, so a resume gets
            // the whole file from byte zero.
            ex.http.sendResponseHeaders(200, book101.length);
            try (java.io.OutputStream out = ex.http.getResponseBody()) {
                out.write(book101);
            }
        });
        // Answers only when the test opens its own gate, so that a request left waiting takes
        // nothing from another test's gate.
        server.route("/hang/", ex -> {
            // Tells the test the request has arrived, so the download is known to be connecting
            // before it is paused.
            asked.release();
            // Waits up to 60 seconds; on timeout tryAcquire just returns false and the 404 is sent
            // anyway, so no handler thread is held forever.
            open.tryAcquire(60, TimeUnit.SECONDS);
            ex.error(404, "gone", 0);
        });
    }

    /**
     * Both start with zero permits: asked counts requests that reached the hang route, and open is
     * the gate only that route waits on.
     */
    static final Semaphore asked = new Semaphore(0), open = new Semaphore(0);
    /**
     * Volatile so a write by the test thread is seen by the route handler even when the server
     * runs it on another thread.
     */
    static volatile boolean refuse;
    static byte[] book101;

    /**
     * Same singleton and download folder as the first test uses inline.
     */
    private static DownloadManager manager() {
        return DownloadManager.getInstance(MyApplication.context, Environment.getExternalStorageDirectory().getPath() + "/valrovo/downloads");
    }

    /**
     * Runs before and after each test, so leftover downloads, ranges or gate permits from one test
     * do not reach the next.
     */
    @Before
    @After
    public void setUp() throws Exception {
        DlTestSupport.reset(server);
    }

    /**
     * Matches each item's title field against the given string and builds a fresh row view for it,
     * with no recycled view. The result is null when no row matches, so callers expect the row to
     * exist.
     */
    private static View row(DownloadManagerActivity a, String scope) {
        for (int i = 0; i < a.adapter.getCount(); i++)
            if (a.adapter.getItem(i).title.equals(scope))
                return a.adapter.getView(i, null, a.findViewById(R.id.listView1));
        return null;
    }

    /** The legacy list: pause and resume a download, the finished one installs; a missing file offers retry; delete; clear all. */
    @Test
    public void legacyList() throws Exception {
        DownloadManager dm = DownloadManager.getInstance(MyApplication.context, Environment.getExternalStorageDirectory().getPath() + "/valrovo/downloads");
        // Goes through the slow route so the transfer is still running when the pause is clicked.
        DownloadObject book = dm.addDownload("101-1", "101", "A Short History", server.baseUrl() + "/slow/101.ghm", null, null);
        // There is no such file on the server, so this row ends in ERROR.
        DownloadObject missing = dm.addDownload("999-1", "999", "Missing", server.baseUrl() + "/files/999.ghm", null, null);
        DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        assertEquals(2, a.adapter.getCount());
        // Waits until more than 80000 bytes have arrived, so the pause leaves a partial file that
        // a resume must continue.
        runUntil(() -> book.progress > 80000);

        row(a, "101").findViewById(R.id.imageView2).performClick();
        // The transfer sees the pause at its next block.
        DlTestSupport.gate.release(2);
        // A paused download reports FAILED, and the missing one reports ERROR.
        runUntil(() -> book.status == DownloadObject.FAILED && missing.status == DownloadObject.ERROR);
        // The errored row's button must show the label the screen uses for a retry.
        assertEquals("تلاش مجدد", ((Button) row(a, "999").findViewById(R.id.button1)).getText().toString());
        // Size of the partial file, which the resume must ask for as its starting offset.
        long part = new java.io.File(book.filePath).length();

        // Many permits, so the resumed transfer is no longer held back block by block.
        DlTestSupport.gate.release(1000);
        row(a, "101").findViewById(R.id.imageView2).performClick();
        // Completion is checked through the library, since a finished download installs the book.
        runUntil(() -> LibraryDatabase.getInstance().getBookByNumber("101") != null);
        // For example, a partial file of 81920 bytes must produce a request carrying the header
        // "bytes=81920-".
        assertTrue(DlTestSupport.ranges.contains("bytes=" + part + "-"));

        row(a, "999").findViewById(R.id.button1).performClick();
        // The retried missing file fails again. The list order is not assumed, so either entry may
        // be the one in ERROR.
        runUntil(() -> dm.getAllDownloads().get(0).status == DownloadObject.ERROR || dm.getAllDownloads().get(1).status == DownloadObject.ERROR);
        // Removing the row drops it from both the adapter and the manager.
        row(a, "999").findViewById(R.id.remove).performClick();
        assertEquals(1, a.adapter.getCount());
        assertEquals(1, dm.getAllDownloads().size());

        // Empties both the on-screen list and the manager.
        DownloadManagerActivity.clearAll(a);
        assertEquals(0, a.adapter.getCount());
        assertEquals(0, dm.getAllDownloads().size());
    }

    /** A finished download whose file is gone is fetched again; a resume answered with the whole file keeps that file alone. */
    @Test
    public void refetchAndResumeFromAServerIgnoringRange() throws Exception {
        DownloadManager dm = manager();
        DownloadObject done = dm.addDownload("103-1", "103", "English Essays", server.baseUrl() + "/files/103.ghm", null, null);
        runUntil(() -> done.status == DownloadObject.COMPLETED);
        // Leaves a COMPLETED record whose file is gone.
        new File(done.filePath).delete();
        // Adding the same id again must download again rather than report the old completion.
        DownloadObject again = dm.addDownload("103-1", "103", "English Essays", server.baseUrl() + "/files/103.ghm", null, null);
        runUntil(() -> again.status == DownloadObject.COMPLETED && new File(again.filePath).isFile());
        // The new file must match the stub's full size.
        assertEquals(new File("stubs/standin/files/103.ghm").length(), new File(again.filePath).length());

        refuse = true;
        DownloadObject whole = dm.addDownload("101-1", "101", "A Short History", server.baseUrl() + "/whole/101.ghm", null, null);
        // The 503 puts the download in ERROR, which gives it a record and a file path to write
        // into.
        runUntil(() -> whole.status == DownloadObject.ERROR);
        // what an earlier, broken off transfer left
        java.nio.file.Files.write(new File(whole.filePath).toPath(), java.util.Arrays.copyOf(book101, 1000));
        refuse = false;
        dm.retry(whole.id, null);
        runUntil(() -> whole.status == DownloadObject.COMPLETED);
        // The server answered with the whole file. A file of book length L, not 1000 + L, shows
        // the partial bytes were replaced rather than appended to.
        assertEquals(new File("stubs/standin/files/101.ghm").length(), new File(whole.filePath).length());
    }

    /** A download paused while it connects reports the pause once. */
    @Test
    public void pauseWhileConnectingIsReportedOnce() throws Exception {
        // Clears permits that earlier tests left on the gate, so the hang route really waits here.
        open.drainPermits();
        // One-element array so the anonymous listener can count calls.
        int[] pauses = {0};
        DownloadObject hung = manager().addDownload("102-1", "102", "x", server.baseUrl() + "/hang/102.ghm", new DownloadManager.DownloadListener() {
            public void onError(DownloadObject d) { }
            public void onComplete(DownloadObject d) { }
            public void onUpdate(DownloadObject d) { }
            public void onPause(DownloadObject d) { pauses[0]++; }
        }, null);
        // Fails the test unless the request reaches the server within 10 seconds.
        assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
        // Paused while the request is still waiting for an answer.
        manager().pause(hung.id);
        // Lets the hung request finish with 404 after the pause has been made.
        open.release(1000);
        long end = System.currentTimeMillis() + 1500;
        // Keeps running the loop for 1.5 seconds so that any late second onPause would arrive
        // before the check.
        runUntil(() -> System.currentTimeMillis() > end);
        // The pause wins over the 404: the status is FAILED, not ERROR.
        assertEquals(DownloadObject.FAILED, hung.status);
        assertEquals(1, pauses[0]);
    }

    /** A failed install offers the install again; a closed list leaves no observer on the library. */
    @Test
    public void failedInstallCanBeRetriedAndClosingDropsTheObserver() throws Exception {
        // A JSON file downloaded as a book entry. Its install is what fails later.
        DownloadObject notes = manager().addDownload("7-1", "Notes", "", server.baseUrl() + "/files/published_notes.json", null, null);
        runUntil(() -> notes.status == DownloadObject.COMPLETED);
        // Reads the library's private notifier through reflection to count the observers
        // registered on it.
        java.lang.reflect.Field f = LibraryDatabase.class.getDeclaredField("notifier");
        f.setAccessible(true);
        Observable observers = (Observable) f.get(LibraryDatabase.getInstance());
        // Observers before the activity exists. Destroying the activity must return to this count.
        int before = observers.countObservers();
        // The controller is kept so the activity can be destroyed at the end.
        org.robolectric.android.controller.ActivityController<DownloadManagerActivity> c = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        Button install = row(c.get(), "Notes").findViewById(R.id.button1);
        // A completed download offers the install label on its button.
        assertEquals("نصب", install.getText().toString());
        install.performClick();
        // The install error replaces the button text on the same view.
        runUntil(() -> install.getText().toString().equals("اشکال در نصب کتاب"));
        // A freshly built row shows the install label again and enabled, so the install can be
        // retried.
        Button again = row(c.get(), "Notes").findViewById(R.id.button1);
        assertEquals("نصب", again.getText().toString());
        assertTrue(again.isEnabled());
        c.destroy();
        assertEquals(before, observers.countObservers());
    }
}
