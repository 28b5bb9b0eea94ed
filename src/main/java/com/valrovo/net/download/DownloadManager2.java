package com.valrovo.net.download;

import java.util.ArrayList;
import java.util.List;

import model.DownloadItem;

/**
 * The list of book downloads.
 */
public class DownloadManager2 {
    private static DownloadManager2 instance;
    private final List<DownloadItem> downloads = new ArrayList<>();
    private final List<DownloadListener> listeners = new ArrayList<>();

    public static synchronized DownloadManager2 getInstance() {
        if (instance == null)
            instance = new DownloadManager2();
        return instance;
    }

    /**
     * A copy: callers may remove from it while they remove downloads here.
     */
    public synchronized List<DownloadItem> getDownloads() {
        return new ArrayList<>(downloads);
    }

    public synchronized void removeDownload(DownloadItem item) {
        downloads.remove(item);
    }

    public synchronized void addDownload(DownloadItem item) {
        downloads.add(item);
    }

    /** The record of a FileDownloader task id, or null. */
    public synchronized DownloadItem getRecord(int taskId) {
        for (DownloadItem item : downloads)
            if (item.getId() == taskId)
                return item;
        return null;
    }

    /** A listener that hears every download's callbacks. */
    public synchronized void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    synchronized List<DownloadListener> getListeners() {
        return new ArrayList<>(listeners);
    }
}
