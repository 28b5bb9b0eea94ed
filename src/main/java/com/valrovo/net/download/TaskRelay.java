package com.valrovo.net.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import java.lang.reflect.Method;

import app.download.DownloadObject;
import model.DownloadItem;

/**
 * The listener every download carries. It keeps the download's record status, and hands
 * each event to the listener the download was started with (or, while the download list is
 * open, to that screen's listener) and to the listeners registered with DownloadRecords for
 * its kind: book downloads, or audio downloads.
 */
class TaskRelay extends FileDownloadListener {
    /** Set by DownloadStore.setListener while the download list shows; it replaces target. */
    static FileDownloadListener screenListener;
    private final FileDownloadListener target;
    private final boolean audio;

    TaskRelay(FileDownloadListener target, boolean audio) {
        this.target = target;
        this.audio = audio;
    }

    /** The listener methods are protected in the library, so they are called reflectively. */
    private void send(String name, BaseDownloadTask task, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = task;
        System.arraycopy(args, 0, all, 1, args.length);
        FileDownloadListener own = screenListener != null ? screenListener : target;
        if (own != null)
            call(own, name, all);
        for (FileDownloadListener l : DownloadRecords.getInstance().getListeners(audio))
            if (l != own)
                call(l, name, all);
    }

    private static void call(FileDownloadListener listener, String name, Object[] args) {
        for (Method m : FileDownloadListener.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(listener, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    private static void setStatus(BaseDownloadTask task, int status) {
        DownloadItem item = DownloadRecords.getInstance().getRecord(task.getId());
        if (item != null && item.status != status) {
            item.status = status;
            DownloadRecords.getInstance().save(item);
        }
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        setStatus(task, DownloadObject.RUNNING);
        send("pending", task, soFarBytes, totalBytes);
    }

    @Override
    protected void started(BaseDownloadTask task) {
        send("started", task);
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        send("connected", task, etag, isContinue, soFarBytes, totalBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        DownloadNotifier.getInstance().show(task, soFarBytes, totalBytes);
        send("progress", task, soFarBytes, totalBytes);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        setStatus(task, DownloadObject.COMPLETED);
        DownloadNotifier.getInstance().cancel(task.getId());
        send("completed", task);
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        setStatus(task, DownloadObject.FAILED);
        DownloadNotifier.getInstance().cancel(task.getId());
        send("paused", task, soFarBytes, totalBytes);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        setStatus(task, DownloadObject.ERROR);
        DownloadNotifier.getInstance().cancel(task.getId());
        send("error", task, e);
    }

    @Override
    protected void warn(BaseDownloadTask task) {
        send("warn", task);
    }
}
