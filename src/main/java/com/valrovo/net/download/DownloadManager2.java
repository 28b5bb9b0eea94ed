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
}
