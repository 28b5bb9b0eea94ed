package com.valrovo.net.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.audio.AudioResource;
import app.book.BookEntry;
import app.book.LibraryDatabase;
import model.DownloadItem;

/**
 * Starts downloads on FileDownloader and keeps their records in DownloadManager2. (Audio area: only
 * the audio download is written here.)
 */
public class DownloadManager {
    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();
        return instance;
    }

    /**
     * Downloads a book's audio file to <book dir>/resources/<file name>, where the audio list looks
     * for it. The record holds the book id and the resource id; the callbacks go to the listener
     * and to DownloadManager2's listeners.
     */
    public BaseDownloadTask startDownload(AudioResource resource, DownloadListener listener) {
        BookEntry book = LibraryDatabase.getInstance().getBookByNumber(resource.bookId + "");
        File file = new File(book.getDirPath() + "/resources", resource.fileName);
        BaseDownloadTask task = FileDownloader.getImpl().create(resource.buildDownloadUrl())
                .setPath(file.getAbsolutePath())
                .setListener(new Forwarder(listener));
        DownloadManager2.getInstance().addDownload(new DownloadItem(task.getId(), "" + resource.bookId, "" + resource.id));
        task.start();
        return task;
    }

    /** Hands FileDownloader's callbacks on to the download's listener and the registered ones. */
    static class Forwarder extends FileDownloadListener {
        private final DownloadListener listener;

        Forwarder(DownloadListener listener) {
            this.listener = listener;
        }

        private List<DownloadListener> targets() {
            List<DownloadListener> targets = new ArrayList<>();
            if (listener != null)
                targets.add(listener);
            for (DownloadListener l : DownloadManager2.getInstance().getListeners())
                if (!targets.contains(l))
                    targets.add(l);
            return targets;
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            for (DownloadListener l : targets())
                l.onProgress(task, soFarBytes, totalBytes);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            for (DownloadListener l : targets())
                l.onStopSuccessful(task);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            for (DownloadListener l : targets())
                l.onStopUnSuccessful(task);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            for (DownloadListener l : targets())
                l.onStopUnSuccessful(task);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    }
}
