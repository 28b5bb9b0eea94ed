package com.valrovo.reader.engine.install;

import static com.valrovo.net.download.DlTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.book.DbTestSupport;
import app.book.LibraryDatabase;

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
        new Thread(task("stubs/standin/files/103.ghm", "missing.ghm", "stubs/standin/files/104.ghm")).start();
        runUntil(() -> events.contains("end"));
        assertEquals(Arrays.asList("0/3", "1/3", "2/3", "end"), events);
        assertEquals("English Essays", LibraryDatabase.getInstance().getBookByNumber("103").title);
        assertEquals("Grammar, volume 1", LibraryDatabase.getInstance().getBookByNumber("104").title);
    }

    /** Stop ends the import before the next file. */
    @Test
    public void stopEndsIt() throws Exception {
        BookImportTask task = task("stubs/standin/files/105.ghm");
        task.cancel();
        new Thread(task).start();
        runUntil(() -> events.contains("end"));
        assertEquals(Arrays.asList("end"), events);
        assertNull(LibraryDatabase.getInstance().getBookByNumber("105"));
    }
}
