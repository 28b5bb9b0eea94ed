package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.network.DataManager;
import app.network.PageImagePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a book's scanned page images from the server's flat-image folder into PageImageFiles,
 * on a background thread, and reports on the main thread.
 */
public class PageImageLoader {
    private final int bookNumber;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PageImageLoader(int bookNumber, Context context) {
        this.bookNumber = bookNumber;
        this.context = context;
    }

    /**
     * The page's address: the book's flat-image path with the volume and page under it. Without a
     * saved config (a fresh install) it is fetched first (observeConfig saves it), off the main
     * thread as load calls it.
     */
    public String pageUrl(int volume, int page) {
        DataManager.ConfigData config = DataManager.getInstance(context).getSavedConfig();
        if (config == null) {
            DataManager.getInstance(context).observeConfig().toBlocking().first();
            config = DataManager.getInstance(context).getSavedConfig();
        }
        String bookPath = PageImagePaths.buildPagePath(config, bookNumber);
        return bookPath.substring(0, bookPath.length() - ".jpg".length()) + "/" + volume + "/" + page + ".jpg";
    }

    public void load(final int volume, final int page, final PageLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = PageImageFiles.fileFor(bookNumber, volume, page);
                File part = new File(target.getPath() + ".part");
                boolean ok = false;
                try {
                    target.getParentFile().mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl(volume, page)).openConnection();
                    if (connection.getResponseCode() == 200) {
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                        ok = part.renameTo(target);
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File result = ok ? target : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        }).start();
    }
}
