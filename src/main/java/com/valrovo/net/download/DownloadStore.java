package com.valrovo.net.download;

import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import model.DownloadItem;

/**
 * What the download list shows: the book records of DownloadRecords, the live tasks behind them,
 * and the list screen's listener.
 */
public class DownloadStore {
    public static class Holder {
        public static final DownloadStore INSTANCE = new DownloadStore();
    }

    public static DownloadStore getInstance() {
        return Holder.INSTANCE;
    }

    private List<DownloadItem> items = new ArrayList<>();
    private final SparseArray<BaseDownloadTask> tasks = new SparseArray<>();

    /** Reloads the records of book downloads from DownloadRecords. */
    public synchronized void sync() {
        items = new ArrayList<>();
        for (DownloadItem item : DownloadRecords.getInstance().getDownloads())
            if (!DownloadRecords.isTrack(item))
                items.add(item);
    }

    synchronized void track(BaseDownloadTask task) {
        tasks.put(task.getId(), task);
        sync();
    }

    public synchronized int getCount() {
        return items.size();
    }

    public synchronized DownloadItem getItem(int position) {
        return items.get(position);
    }

    public synchronized DownloadItem getItemById(int id) {
        for (DownloadItem item : items)
            if (item.getId() == id)
                return item;
        return null;
    }

    public synchronized List<DownloadItem> getItems() {
        return new ArrayList<>(items);
    }

    /** Forgets the download: its record and its live task. */
    public synchronized void removeItem(DownloadItem item) {
        DownloadRecords.getInstance().removeDownload(item);
        tasks.remove(item.getId());
        sync();
    }

    /** Drops the live task of a download that has stopped; the record stays. */
    public synchronized void remove(int id) {
        tasks.remove(id);
    }

    public long getDownloadedBytes(int id) {
        return FileDownloader.getImpl().getSoFar(id);
    }

    public long getTotalBytes(int id) {
        return FileDownloader.getImpl().getTotal(id);
    }

    /** The live task carries the row that shows it, so its events reach that row. */
    public synchronized void attachViewHolder(int id, DownloadManagerV2Activity.DownloadViewHolder holder) {
        BaseDownloadTask task = tasks.get(id);
        if (task != null)
            task.setTag(holder);
    }

    /** Called on each progress event: keeps the task that is running. */
    public synchronized void keepTask(BaseDownloadTask task) {
        tasks.put(task.getId(), task);
    }

    /** Called after a download stops or ends. */
    public synchronized void removeTask(int id) {
        tasks.remove(id);
    }

    /** While set, this listener hears the downloads instead of the ones they were started with. */
    public void setListener(FileDownloadListener listener) {
        TaskRelay.screenListener = listener;
    }

    public void clearListener() {
        TaskRelay.screenListener = null;
    }

    /** Binds the download service and refreshes the list once it is connected. */
    public void setActivity(final WeakReference<DownloadManagerV2Activity> activity) {
        sync();
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                DownloadManagerV2Activity a = activity.get();
                if (a != null)
                    a.refreshList();
            }
        };
        if (FileDownloader.getImpl().isServiceConnected())
            refresh.run();
        else
            FileDownloader.getImpl().bindService(refresh);
    }
}
