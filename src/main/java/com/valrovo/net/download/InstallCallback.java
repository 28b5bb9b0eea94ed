package com.valrovo.net.download;

import model.DownloadItem;

/**
 * Runs when a downloaded book has been installed: the row's button comes back as "study".
 */
class InstallCallback implements Runnable {
    final DownloadManagerV2Activity.DownloadViewHolder viewHolder;
    final DownloadItem item;

    InstallCallback(DownloadManagerV2Activity.DownloadViewHolder viewHolder, DownloadItem item) {
        this.viewHolder = viewHolder;
        this.item = item;
    }

    @Override
    public void run() {
        viewHolder.actionButton.setEnabled(true);
        viewHolder.updateButtons(true);
    }
}
