package com.valrovo.net.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * A download listener with three hooks: progress, finished, and stopped (paused or failed).
 * Registered with DownloadRecords, it hears every book download (registerListener) or every
 * audio download (addListener); T is the caller's row type.
 */
public abstract class DownloadListener<T> extends FileDownloadListener {

    public abstract void onProgress(BaseDownloadTask task, int done, int total);

    public abstract void onStopSuccessful(BaseDownloadTask task);

    public abstract void onStopUnSuccessful(BaseDownloadTask task);

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        onProgress(task, soFarBytes, totalBytes);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        onStopSuccessful(task);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        onStopUnSuccessful(task);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        onStopUnSuccessful(task);
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }

    /** The first of items that matcher pairs with the download id, or null. */
    public Object findItemById(int id, java.util.List<T> items, Matcher<T> matcher) {
        for (T item : items) {
            if (matcher.matches(item, id)) {
                return item;
            }
        }
        return null;
    }

    /** Pairs a caller's row with a download id. */
    public interface Matcher<T> {
        boolean matches(T item, int id);
    }
}
