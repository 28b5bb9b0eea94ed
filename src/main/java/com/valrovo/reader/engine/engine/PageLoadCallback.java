package com.valrovo.reader.engine.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows a page image that PageImageLoader has fetched in its pager slot, and hides the slot's progress.
 */
class PageLoadCallback {
    final PageScanViewer.ScanPagerAdapter adapter;
    final View progress;
    final int bookNumber;
    final int volume;
    final int page;
    final Bitmap[] bitmaps;
    final int position;
    final PhotoView image;

    PageLoadCallback(PageScanViewer.ScanPagerAdapter adapter, View progress, int bookNumber, int volume, int page, Bitmap[] bitmaps, int position, PhotoView image) {
        this.adapter = adapter;
        this.progress = progress;
        this.bookNumber = bookNumber;
        this.volume = volume;
        this.page = page;
        this.bitmaps = bitmaps;
        this.position = position;
        this.image = image;
    }

    /** file is null when the page could not be fetched. */
    void onLoaded(java.io.File file) {
        progress.setVisibility(View.GONE);
        if (file == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            bitmaps[position] = bitmap;
        }
    }
}
