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

import app.book.LibraryDatabase;
import app.download.DownloadManager;
import app.download.DownloadObject;
import ir.valrovo.reader.R;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest extends StandInTest {

    @BeforeClass
    public static void slowRoute() {
        server.route("/slow/", DlTestSupport::slowly);
    }

    @Before
    @After
    public void setUp() throws Exception {
        DlTestSupport.reset(server);
    }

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
        DownloadObject book = dm.addDownload("101-1", "101", "A Short History", server.baseUrl() + "/slow/101.ghm", null, null);
        DownloadObject missing = dm.addDownload("999-1", "999", "Missing", server.baseUrl() + "/files/999.ghm", null, null);
        DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        assertEquals(2, a.adapter.getCount());
        runUntil(() -> book.progress > 80000);

        row(a, "101").findViewById(R.id.imageView2).performClick();
        // The transfer sees the pause at its next block.
        DlTestSupport.gate.release(2);
        runUntil(() -> book.status == DownloadObject.FAILED && missing.status == DownloadObject.ERROR);
        assertEquals("تلاش مجدد", ((Button) row(a, "999").findViewById(R.id.button1)).getText().toString());
        long part = new java.io.File(book.filePath).length();

        DlTestSupport.gate.release(1000);
        row(a, "101").findViewById(R.id.imageView2).performClick();
        runUntil(() -> LibraryDatabase.getInstance().getBookByNumber("101") != null);
        assertTrue(DlTestSupport.ranges.contains("bytes=" + part + "-"));

        row(a, "999").findViewById(R.id.button1).performClick();
        runUntil(() -> dm.getAllDownloads().get(0).status == DownloadObject.ERROR || dm.getAllDownloads().get(1).status == DownloadObject.ERROR);
        row(a, "999").findViewById(R.id.remove).performClick();
        assertEquals(1, a.adapter.getCount());
        assertEquals(1, dm.getAllDownloads().size());

        DownloadManagerActivity.clearAll(a);
        assertEquals(0, a.adapter.getCount());
        assertEquals(0, dm.getAllDownloads().size());
    }
}
