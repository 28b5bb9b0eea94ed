/*
 * Loads a book cover image off the main thread and delivers it through a callback on the thread
 * that created the loader. Each loadImage call queues a job on a ten-thread pool that reads the
 * file's bytes, decodes them into a bitmap and posts the result through a Handler; a missing or
 * unreadable file yields the bundled default cover instead.
 */
package app.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import app.book2.FileUtils;

import ir.valrovo.reader.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrawableLoader {

    public static interface DrawableCallback {
        void onLoaded(Drawable drawable);
    }

    private ExecutorService executor = Executors.newFixedThreadPool(10);
    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Created in the constructor, so it binds to the constructing thread's Looper; the loader must
     * be built on a thread that has one, and every callback runs there.
     */
    private Handler handler;

    public DrawableLoader() {
        options.inDither = false;
        options.inPurgeable = true;
        handler = new Handler();
    }

    public void loadImage(final Context context, final String path, final DrawableCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Drawable drawable;
                    // A missing path is not an error: the default cover resource is returned
                    // without reading anything.
                    if (new File(path).exists() == false) {
                        drawable = context.getResources().getDrawable(R.drawable.cover_of_book);
                    } else {
                        byte[] bytes = FileUtils.readFileBytes(path);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        drawable = new BitmapDrawable(bitmap);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(drawable);
                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // An unreadable file yields the default cover too.
                    final Drawable cover = context.getResources().getDrawable(R.drawable.cover_of_book);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(cover);
                        }
                    });
                }
            }
        });
    }

}
