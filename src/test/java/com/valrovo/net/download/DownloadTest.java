/*
 * Drives DownloadManager, DownloadRecords and DownloadManagerV2Activity together against the test
 * server, with FileDownloader's service started by DlTestSupport.runUntil. One test downloads and
 * installs a book with a progress bar, then opens it from the download list. One pauses a
 * throttled download from the list and resumes it with a Range request. One requests a file the
 * server lacks and removes the failed row. Reset runs both before and after each test so download
 * state and listeners from one test do not reach the next.
 */
package com.valrovo.net.download;

import static com.valrovo.net.download.DlTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.ReaderActivity;
import com.valrovo.reader.gui.logic.BookInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.account.ServerConfig;
import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.download.DownloadObject;
import ir.valrovo.reader.R;
import model.DownloadItem;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends StandInTest {

    @Before
    @After
    public void setUp() throws Exception {
        DlTestSupport.reset(server);
    }

    private static BaseDownloadTask download(String number, DownloadManager.DownloadListener listener) {
        // The number is both the URL's id parameter and the book number; a null listener passes a
        // null callback, so nothing is told of progress or completion.
        return DownloadManager.getInstance().startDownload("Book " + number, "Author", ServerConfig.baseUrl() + "/files/" + number + ".ghm?id=" + number,
                number, "1", listener == null ? null : DownloadManager.getInstance().createCallback(listener));
    }

    /** Downloads a book with progress, installs it as the book page does; the download list opens it. */
    @Test
    public void downloadInstallAndOpen() throws Exception {
        // The download gives this bar its maximum, checked after install against the file's
        // length.
        final ProgressBar bar = new ProgressBar(MyApplication.context, null, android.R.attr.progressBarStyleHorizontal);
        final boolean[] installed = {false};
        download("101", new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadComplete(BaseDownloadTask task) {
                // Installing in the completion callback mirrors the book page. The flag is only
                // set by the install's own callback, so waiting on it covers both download and
                // install.
                BookInstaller.install(new File(task.getPath()), MyApplication.context, () -> installed[0] = true, null);
            }

            @Override
            public ProgressBar getProgressBar(BaseDownloadTask task) {
                return bar;
            }
        });
        runUntil(() -> installed[0]);
        assertEquals(new File("stubs/standin/files/101.ghm").length(), bar.getMax());
        BookEntry book = LibraryDatabase.getInstance().getBookByNumber("101");
        assertEquals("A Short History", book.title);
        // The installed entry's picture path must name an existing file.
        assertTrue(new File(book.getPicPath()).isFile());

        DownloadManagerV2Activity list = Robolectric.buildActivity(DownloadManagerV2Activity.class).setup().get();
        // Waits until runUntil has started FileDownloader's service and the client reports it
        // connected, before the list's rows are read.
        runUntil(() -> FileDownloader.getImpl().isServiceConnected());
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // button1 on the finished row reads the study text, and clicking it starts ReaderActivity
        // with the shelf entry's id as "bookid".
        Button action = rows.getChildAt(0).findViewById(R.id.button1);
        assertEquals(list.getString(R.string.study), action.getText().toString());
        action.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(book.id, opened.getLongExtra("bookid", 0));
    }

    /** The list's toggle pauses a running download and resumes it from where it stopped; the list installs it. */
    @Test
    public void pauseAndResume() throws Exception {
        // The /slow/ route serves book 101's bytes but stalls after about 80 KB until the gate has
        // permits, so the download is still running when the toggle is pressed.
        server.route("/slow/", DlTestSupport::slowly);
        BaseDownloadTask task = DownloadManager.getInstance().startDownload("A Short History", "First Author", server.baseUrl() + "/slow/101.ghm", "101", "1", null);
        RecyclerView rows = Robolectric.buildActivity(DownloadManagerV2Activity.class).setup().get().findViewById(R.id.recycler_view);
        runUntil(() -> FileDownloader.getImpl().getStatus(task.getId(), task.getPath()) == 3);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // imageView2 is the row's toggle. The first press pauses the download, which the record
        // reports as FAILED.
        rows.getChildAt(0).findViewById(R.id.imageView2).performClick();
        runUntil(() -> DownloadRecords.getInstance().getRecord(task.getId()).status == DownloadObject.FAILED);
        // The saved byte count must be strictly between zero and the file's length, so the resume
        // still has bytes left to fetch.
        long part = FileDownloader.getImpl().getSoFar(task.getId());
        assertTrue(part > 0 && part < new File("stubs/standin/files/101.ghm").length());

        // The second press resumes. The route logs every Range header, and the check at the end
        // looks for "bytes=<part>-", which shows the resume started from the saved offset.
        rows.getChildAt(0).findViewById(R.id.imageView2).performClick();
        // The list binds its row to the new task before the rest of the file comes.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // Each 4096-byte chunk past the threshold takes one permit, so 1000 permits let the route
        // send up to about 4 MB more without stalling.
        DlTestSupport.gate.release(1000);
        runUntil(() -> LibraryDatabase.getInstance().getBookByNumber("101") != null);
        // The list installs the finished file, and the record of the same task id ends as
        // COMPLETED.
        assertEquals(DownloadObject.COMPLETED, DownloadRecords.getInstance().getRecord(task.getId()).status);
        assertTrue(DlTestSupport.ranges.contains("bytes=" + part + "-"));
    }

    /** A file the server does not have ends in an error, shown on the row; remove drops it. */
    @Test
    public void refusedDownloadAndRemove() throws Exception {
        download("999", null);
        // Book 999's file is not on the server, so its record ends in ERROR.
        runUntil(() -> DownloadRecords.getInstance().findItem("999").status == DownloadObject.ERROR);

        DownloadManagerV2Activity list = Robolectric.buildActivity(DownloadManagerV2Activity.class).setup().get();
        runUntil(() -> FileDownloader.getImpl().isServiceConnected());
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // FileDownloader's status is read by the record's id and path before the remove button
        // deletes the record, which also leaves DownloadStore empty.
        assertEquals(-1, FileDownloader.getImpl().getStatus(DownloadRecords.getInstance().findItem("999").getId(), DownloadRecords.getInstance().findItem("999").getPath()));
        rows.getChildAt(0).findViewById(R.id.remove).performClick();
        assertNull(DownloadRecords.getInstance().findItem("999"));
        assertEquals(0, DownloadStore.getInstance().getCount());
    }
}
