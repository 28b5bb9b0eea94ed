package com.valrovo.net.download;

import com.liulishuo.filedownloader.BaseDownloadTask;

/**
 * Hooks of one download (audio area; the same class as the market's AbstractDownloadListener):
 * progress in bytes, finished, and stopped without finishing (paused or failed).
 */
public abstract class DownloadListener<T> {
    public abstract void onProgress(BaseDownloadTask task, int downloadedSize, int totalSize);

    public abstract void onStopSuccessful(BaseDownloadTask task);

    public abstract void onStopUnSuccessful(BaseDownloadTask task);
}
