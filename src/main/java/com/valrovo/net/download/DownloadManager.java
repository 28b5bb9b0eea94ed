package com.valrovo.net.download;

import android.view.View;
import android.widget.ProgressBar;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.valrovo.reader.MyApplication;

import java.io.File;

import app.audio.AudioResource;
import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.download.DownloadObject;
import model.DownloadItem;

/**
 * Starts book downloads on FileDownloader. Each book goes to downloads/bookNumber-version.ghm
 * in the app's files folder; its record is stored in DownloadRecords as soon as it starts.
 */
public class DownloadManager {
    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();
        return instance;
    }

    /**
     * Starts or resumes the download (a partial file is continued). The same link and file give
     * the same download id, so a restarted download keeps its record.
     */
    public BaseDownloadTask startDownload(String title, String author, String link, String bookNumber, String version, FileDownloadListener listener) {
        File dir = new File(MyApplication.context.getFilesDir(), "downloads");
        String path = new File(dir, bookNumber + "-" + version + ".ghm").getPath();
        BaseDownloadTask task = FileDownloader.getImpl().create(link).setPath(path).setListener(new TaskRelay(listener, false));
        DownloadRecords.getInstance().addDownload(new DownloadItem(task.getId(), title, author, link, bookNumber, version, path, 0));
        DownloadStore.getInstance().track(task);
        task.start();
        return task;
    }

    /**
     * Downloads a book's audio file to <book dir>/resources/<file name>, where the audio list looks
     * for it. The record holds the book id and the resource id.
     */
    public BaseDownloadTask startDownload(AudioResource resource, com.valrovo.net.download.DownloadListener listener) {
        BookEntry book = LibraryDatabase.getInstance().getBookByNumber(resource.bookId + "");
        File file = new File(book.getDirPath() + "/resources", resource.fileName);
        BaseDownloadTask task = FileDownloader.getImpl().create(resource.buildDownloadUrl())
                .setPath(file.getAbsolutePath()).setListener(new TaskRelay(listener, true));
        DownloadItem item = new DownloadItem(task.getId(), "" + resource.bookId, DownloadObject.RUNNING);
        item.setResource("" + resource.bookId, "" + resource.id);
        DownloadRecords.getInstance().addDownload(item);
        task.start();
        return task;
    }

    /**
     * A listener that shows the download's progress on the caller's bar and hands the finished
     * download to the caller.
     */
    public FileDownloadListener createCallback(final DownloadListener listener) {
        return new FileDownloadSampleListener() {
            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                ProgressBar bar = listener.getProgressBar(task);
                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                    bar.setMax(totalBytes);
                    bar.setProgress(soFarBytes);
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                hide(task);
                listener.onDownloadComplete(task);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                hide(task);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                hide(task);
            }

            private void hide(BaseDownloadTask task) {
                ProgressBar bar = listener.getProgressBar(task);
                if (bar != null)
                    bar.setVisibility(View.GONE);
            }
        };
    }

    public interface DownloadListener {
        void onDownloadComplete(BaseDownloadTask download);

        ProgressBar getProgressBar(BaseDownloadTask download);
    }
}
