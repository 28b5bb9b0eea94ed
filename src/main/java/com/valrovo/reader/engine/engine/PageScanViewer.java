/*
 * Displays the page images of one book volume full-screen in a swipeable pager and lets the user
 * share the page in view. onCreate reads the book number, start page, page count, volume and
 * reading direction from the launching intent, builds ScanPagerAdapter with them and jumps to the
 * start page. The adapter turns each pager position into a page number. It decodes the page file
 * from disk when one exists and otherwise hands the load to PageImageLoader. The share button
 * applies the same position-to-page mapping, copies that page's file and offers the copy to other
 * apps through a chooser.
 */
package com.valrovo.reader.engine.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.network.ImageLoaderHolder;

import com.nostra13.universalimageloader.core.ImageLoader;

import settings.Settings;

import org.apache.commons.io.FileUtils;

import ir.valrovo.reader.R;

import java.io.File;
import java.io.IOException;

import app.reader.display.DepthPageTransformer;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PageScanViewer extends AppCompatActivity {

    /**
     * Pages come from disk when present, otherwise through PageImageLoader. Each decoded bitmap is kept in
     * bitmaps at its pager position.
     */
    static class ScanPagerAdapter extends PagerAdapter {
        private final int bookNumber;
        final ImageLoader imageLoader;
        private final PageImageLoader pageLoader;
        private boolean rtl;
        private PhotoViewAttacher.OnPhotoTapListener tapListener;
        /**
         * Indexed by pager position, not page number, with length pageCount. It is filled either
         * in instantiateItem or by PageLoadCallback for pages loaded later.
         */
        public Bitmap[] bitmaps;
        private final int volume;
        final AppCompatActivity activity;
        private int pageCount;

        public ScanPagerAdapter(int bookNumber, int page, int volume, int pageCount, boolean rtl, PhotoViewAttacher.OnPhotoTapListener tapListener, AppCompatActivity activity) {
            this.bookNumber = bookNumber;
            this.volume = volume;
            this.pageCount = pageCount;
            this.rtl = rtl;
            this.tapListener = tapListener;
            this.bitmaps = new Bitmap[pageCount];
            this.imageLoader = ImageLoaderHolder.getImageLoader(activity);
            this.pageLoader = new PageImageLoader(bookNumber, activity);
            this.activity = activity;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem added and returned, so removing it undoes
            // that call.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // When the max_page extra is missing, pageCount is 0 and the pager shows no pages.
            return this.pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps pager position to page number. RTL with pageCount 10: position 0 is page 10,
            // position 9 is page 1. LTR: position 0 is page 1.
            int page = this.rtl ? this.pageCount - position : position + 1;
            // Inflated without a parent and then added by hand, because a PagerAdapter must put
            // its page view into the container itself before returning it.
            View view = RelativeLayout.inflate(container.getContext(), R.layout.page_scan_container, null);
            container.addView(view);
            PhotoView image = view.findViewById(R.id.photo);
            View progress = view.findViewById(R.id.progress);
            image.setOnPhotoTapListener(this.tapListener);
            Bitmap bitmap = null;
            // getFile may return null, and BitmapFactory.decodeFile returns null for a file it
            // cannot decode. Both cases fall through to the loader branch.
            File file = PageImageFiles.getFile(this.bookNumber, this.volume, page);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                this.bitmaps[position] = bitmap;
            } else {
                // Not on disk yet: load it and show it when ready
                // The callback gets the progress view, the bitmaps array and the position, so it
                // can fill the same slot once loading finishes.
                this.pageLoader.load(volume, page, new PageLoadCallback(this, progress, bookNumber, volume, page, bitmaps, position, image));
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int item;
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_picture);
        // FEATURE_ACTION_BAR_OVERLAY must be requested before super.onCreate and
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer);
        final View actionBar = findViewById(R.id.action_bar);
        final ViewPager viewPager = findViewById(R.id.hacky_view_pager);
        // Missing extras default to 0, and rtl defaults to true, so a launch without that extra
        // reads right to left.
        final int bookNumber = getIntent().getIntExtra("book_number", 0);
        final int page = getIntent().getIntExtra("page", 0);
        final int pageCount = getIntent().getIntExtra("max_page", 0);
        final int volume = getIntent().getIntExtra("vol", 0);
        final boolean rtl = getIntent().getBooleanExtra("rtl", true);
        viewPager.setAdapter(new ScanPagerAdapter(bookNumber, page, volume, pageCount, rtl, new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Each tap flips the action bar. Any state other than VISIBLE, including
                // INVISIBLE, switches it to VISIBLE.
                actionBar.setVisibility(actionBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }, this));
        // Inverse of the adapter mapping. With pageCount 10 and page 3, RTL opens item 7 and LTR
        // opens item 2; both map back to page 3.
        if (rtl) {
            item = pageCount - page;
        } else {
            item = page - 1;
        }
        viewPager.setCurrentItem(item);
        // The true argument tells ViewPager to draw pages from last to first while this
        // transformer is set.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageScanViewer.this.onBackPressed();
            }
        });
        findViewById(R.id.share).setVisibility(View.VISIBLE);
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = viewPager.getCurrentItem();
                // Same mapping as instantiateItem: RTL with pageCount 10 and current item 7 shares
                // page 3, and LTR with item 7 shares page 8.
                int pageNumber = rtl ? pageCount - currentItem : currentItem + 1;
                File file = PageImageFiles.getFile(bookNumber, volume, pageNumber);
                // A page with no file on disk is not shared, and the tap does nothing.
                if (file == null) {
                    return;
                }
                try {
                    String shareDir = Settings.getShareDirPath();
                    // Every share writes the same fixed name in the share directory, so each share
                    // overwrites the previous copy.
                    File shareFile = new File(shareDir, "share-image");
                    FileUtils.copyFile(file, shareFile);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    String packageName = PageScanViewer.this.getApplicationContext().getPackageName();
                    // The authority is the package name plus ".provider" and must match the
                    // provider declared for this app, or getUriForFile throws. The copy is shared.
                    Uri photoURI = FileProvider.getUriForFile(PageScanViewer.this, packageName + ".provider", shareFile);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read
                    // the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PageScanViewer.this.startActivity(Intent.createChooser(shareIntent, PageScanViewer.this.getString(R.string.action_share)));
                } catch (IOException ex) {
                    // A failed copy is only logged. No chooser opens and the user sees nothing.
                    ex.printStackTrace();
                }
            }
        });
    }
}
