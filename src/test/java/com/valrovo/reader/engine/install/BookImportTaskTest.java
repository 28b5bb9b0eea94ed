/*
 * Tests BookImportTask, which installs .ghm book archives from a list of files on its own thread
 * and reports through a Listener. The listener records each progress call as current/total and
 * onCancel as "end" in events. onCancel comes after the last file as well as after a stop, so each
 * test waits for "end" with runUntil before checking LibraryDatabase. DbTestSupport.reset runs
 * before each test.
 */
package com.valrovo.reader.engine.install;

import static com.valrovo.net.download.DlTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import android.app.AlertDialog;

import com.valrovo.books.BooksActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.book.DbTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class BookImportTaskTest {
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DbTestSupport.reset();
    }

    private BookImportTask task(String... files) {
        ArrayList<File> list = new ArrayList<>();
        for (String f : files)
            list.add(new File(f));
        BookImportTask task = BookImportTask.fromFiles(list);
        task.setListener(new BookImportTask.Listener() {
            @Override
            public void onCancel() {
                events.add("end");
            }

            @Override
            public void onProgress(int current, int total) {
                events.add(current + "/" + total);
            }
        });
        return task;
    }

    /** Installs each .ghm in turn; a missing file is passed over. */
    @Test
    public void importsTheFiles() throws Exception {
        // The task runs on a plain thread, since it is a Runnable.
        new Thread(task("stubs/standin/files/103.ghm", "missing.ghm", "stubs/standin/files/104.ghm")).start();
        runUntil(() -> events.contains("end"));
        // Progress comes before each of the three files, counted from 0, so the missing file still
        // gives 1/3 although it installs nothing.
        assertEquals(Arrays.asList("0/3", "1/3", "2/3", "end"), events);
        assertEquals("English Essays", LibraryDatabase.getInstance().getBookByNumber("103").title);
        assertEquals("Grammar, volume 1", LibraryDatabase.getInstance().getBookByNumber("104").title);
    }

    /** The shelf menu's import: the scan finds the .ghm files in storage, the chooser picks one, it installs. */
    @Test
    public void importsFromStorageThroughTheShelfMenu() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "books").mkdirs();
        // One archive goes into a books folder and one at the storage root, so the scan must look
        // below the root.
        Files.copy(new File("stubs/standin/files/103.ghm").toPath(), new File(storage, "books/103.ghm").toPath());
        Files.copy(new File("stubs/standin/files/104.ghm").toPath(), new File(storage, "104.ghm").toPath());
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        shadowOf(books).clickMenuItem(R.id.menu_import_books);
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        // Sorted by path: <storage>/104.ghm comes before <storage>/books/103.ghm.
        assertEquals("104.ghm", list.getAdapter().getItem(0));
        // Row 1 is books/103.ghm; clicking its view picks it, and OK installs only that file, so
        // 104 stays absent.
        list.getAdapter().getView(1, null, list).performClick();
        chooser.findViewById(R.id.ok).performClick();
        runUntil(() -> LibraryDatabase.getInstance().getBookByNumber("103") != null);
        assertNull(LibraryDatabase.getInstance().getBookByNumber("104"));
    }

    /** Stop ends the import before the next file. */
    @Test
    public void stopEndsIt() throws Exception {
        BookImportTask task = task("stubs/standin/files/105.ghm");
        // Cancelling before the thread starts ends the task at once: only end is recorded and no
        // book is installed.
        task.cancel();
        new Thread(task).start();
        runUntil(() -> events.contains("end"));
        assertEquals(Arrays.asList("end"), events);
        assertNull(LibraryDatabase.getInstance().getBookByNumber("105"));
    }

    /** A book archive with a folder entry, as zip tools write them, installs with the folder's file inside it. */
    @Test
    public void importsAnArchiveWithAFolderEntry() throws Exception {
        File ghm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "103.ghm");
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream("stubs/standin/files/103.ghm"));
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(ghm))) {
            // Each entry is copied under a fresh ZipEntry with the same name; transferTo in the
            // loop's update step copies its bytes after putNextEntry opens it.
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; in.transferTo(out))
                out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
            // A folder entry img/ is added ahead of a one-byte img/1.png.
            out.putNextEntry(new java.util.zip.ZipEntry("img/"));
            out.putNextEntry(new java.util.zip.ZipEntry("img/1.png"));
            out.write(7);
        }
        new Thread(task(ghm.getPath())).start();
        runUntil(() -> events.contains("end"));
        assertEquals("English Essays", LibraryDatabase.getInstance().getBookByNumber("103").title);
        // The installed file should be at books/103/img/1.png under files storage, holding its
        // single byte.
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/103/img/1.png").length());
    }
}
