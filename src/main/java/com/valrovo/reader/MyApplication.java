/*
 * Keeps the application Context in a static field from onCreate onward and sets up the download
 * and image libraries there; the typeface is created on first request.
 */
package com.valrovo.reader;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.liulishuo.filedownloader.FileDownloader;

import app.network.ImageLoaderHolder;

/**
 * The application: holds the one application Context and the app-wide typeface, and sets up the
 * libraries.
 */
public class MyApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    private static Typeface typeface;

    public static Typeface getTypeface() {
        // The first call stores Typeface.DEFAULT, which every later call returns.
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FileDownloader.setup(this);
        ImageLoaderHolder.getImageLoader(this);
    }
}
