/*
 * Tests PageScanViewer, which shows a volume's scanned pages in a ViewPager in right-to-left order
 * and can share a page. Page images are read from PageImageFiles on disk, and a missing one is
 * fetched from the server given to DbTestSupport.reset. Each bitmap's width marks which page it
 * is, so the adapter's bitmaps array can be checked position by position.
 */
package com.valrovo.reader.engine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import standin.StandInServer;
import java.io.FileOutputStream;

import ir.valrovo.reader.R;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PageScanViewerTest {

    @Test
    public void freshInstallShowsPagesInOrderAndTapTogglesTheBar() throws Exception {
        // No saved config (a fresh install): PageImageLoader fetches it from the stand-in first.
        StandInServer server = StandInServer.startOnFreePort();
        app.book.DbTestSupport.reset(server);
        // RTL with 3 pages: pages 3, 2, 1 sit at pager positions 0, 1, 2; pages 1 and 3 are on disk.
        for (int page : new int[] { 1, 3 }) {
            File file = PageImageFiles.fileFor(101, 1, page);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each bitmap is as many pixels wide as its page number: page 1 is 1 wide and page
                // 3 is 3 wide.
                Bitmap.createBitmap(page, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageScanViewer.class)
                .putExtra("book_number", 101).putExtra("page", 1).putExtra("max_page", 3).putExtra("vol", 1);
        PageScanViewer viewer = Robolectric.buildActivity(PageScanViewer.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = viewer.findViewById(R.id.hacky_view_pager);
        // With max_page 3 and right-to-left order, page 1 sits at the last position, 2.
        assertEquals(2, pager.getCurrentItem());
        PageScanViewer.ScanPagerAdapter adapter = (PageScanViewer.ScanPagerAdapter) pager.getAdapter();
        assertEquals(1, adapter.bitmaps[2].getWidth());

        // Page 2 (position 1) is not on disk: PageImageLoader fetches it from the stand-in into PageImageFiles.
        for (int i = 0; i < 50 && adapter.bitmaps[1] == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The fetched page is expected to be 60 pixels wide, unlike both local files, and to be
        // saved through PageImageFiles.
        assertEquals(60, adapter.bitmaps[1].getWidth());
        assertNotNull(PageImageFiles.getFile(101, 1, 2));
        // false switches without animation, so one idle binds position 0.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, adapter.bitmaps[0].getWidth());
        server.stop();

        View bar = viewer.findViewById(R.id.action_bar);
        PhotoView photo = null;
        // The pager keeps several child pages; the loop takes one whose PhotoView already has a
        // drawable.
        for (int i = 0; i < pager.getChildCount(); i++) {
            PhotoView p = pager.getChildAt(i).findViewById(R.id.photo);
            if (p.getDrawable() != null) photo = p;
        }
        // Each tap flips the action bar: hidden after the first, shown again after the second.
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
        assertEquals(View.GONE, bar.getVisibility());
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void shareSendsACopyOfThePage() throws Exception {
        File file = PageImageFiles.fileFor(101, 1, 1);
        file.getParentFile().mkdirs();
        // Three arbitrary bytes are enough, since only the shared URI is checked.
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageScanViewer.class)
                .putExtra("book_number", 101).putExtra("page", 1).putExtra("max_page", 1).putExtra("vol", 1);
        PageScanViewer viewer = Robolectric.buildActivity(PageScanViewer.class, intent).setup().get();
        viewer.findViewById(R.id.share).performClick();
        Intent chooser = Shadows.shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream URI should end in share-image rather
        // than point at the page file.
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("share-image", uri.getLastPathSegment());
    }
}
