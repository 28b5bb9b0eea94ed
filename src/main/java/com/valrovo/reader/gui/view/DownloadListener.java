package com.valrovo.reader.gui.view;

import app.download.DownloadManager;
import app.download.DownloadObject;

/**
 * This repeats the handling of the per-item listener in onCreate, for downloads restarted through
 * retry. onComplete sets installPending so the next redraw starts the install. onPause goes to
 * offlineLibrary.pause rather than update.
 */
class DownloadListener implements DownloadManager.DownloadListener {
    final ItemActionListener listener;

    DownloadListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(DownloadObject downloadObject) {
        this.listener.item.updateFrom(downloadObject);
        this.listener.adapter.activity.offlineLibrary.update(downloadObject);
        this.listener.adapter.activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onComplete(DownloadObject downloadObject) {
        this.listener.item.updateFrom(downloadObject);
        this.listener.item.installPending = true;
        this.listener.adapter.activity.offlineLibrary.update(downloadObject);
        this.listener.adapter.activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdate(DownloadObject downloadObject) {
        this.listener.item.updateFrom(downloadObject);
        this.listener.adapter.activity.adapter.notifyDataSetChanged();
        this.listener.adapter.activity.offlineLibrary.update(downloadObject);
    }

    @Override
    public void onPause(DownloadObject downloadObject) {
        this.listener.item.updateFrom(downloadObject);
        this.listener.adapter.activity.adapter.notifyDataSetChanged();
        this.listener.adapter.activity.offlineLibrary.pause(downloadObject);
    }
}
