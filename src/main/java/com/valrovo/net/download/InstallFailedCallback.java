package com.valrovo.net.download;

/**
 * Runs when installing a downloaded book failed: the row's button can be pressed again.
 */
class InstallFailedCallback implements Runnable {
    final DownloadManagerV2Activity.DownloadViewHolder viewHolder;

    InstallFailedCallback(DownloadManagerV2Activity.DownloadViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void run() {
        viewHolder.actionButton.setEnabled(true);
    }
}
