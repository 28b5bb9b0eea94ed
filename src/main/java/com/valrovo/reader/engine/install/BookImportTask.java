package com.valrovo.reader.engine.install;

import android.os.Handler;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookInstaller;

import java.io.File;
import java.util.ArrayList;

/**
 * Installs .ghm files one after another on its thread, as BookInstaller does for a download.
 * The listener hears, on the thread that made the task, which file is next and, at the end
 * (all done or stopped), onCancel.
 */
public class BookImportTask implements Runnable {
    private final ArrayList<File> files;
    private final Handler handler;
    private Listener listener;
    private volatile boolean cancelled;

    private BookImportTask(ArrayList<File> files) {
        this.files = files;
        this.handler = new Handler();
    }

    public static BookImportTask fromFiles(ArrayList<File> files) {
        return new BookImportTask(files);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        final int total = files.size();
        for (int i = 0; i < total && !cancelled; i++) {
            final int current = i;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(current, total);
                }
            });
            try {
                BookInstaller.installBook(files.get(i), MyApplication.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    public interface Listener {
        void onCancel();

        void onProgress(int current, int total);
    }
}
