/*
 * Click handler for a failed download's row: it asks the activity's download manager to retry
 * download id with a new listener chain bound to item.
 */
package com.valrovo.reader.gui.view;

import android.view.View;

/**
 * Starts a failed download again, with a listener bound to its row.
 */
class RetryClickListener implements View.OnClickListener {
    final DownloadManagerActivity.DownloadAdapter adapter;
    final int id;
    final DownloadManagerActivity.DownloadItem item;

    RetryClickListener(DownloadManagerActivity.DownloadAdapter adapter, int id, DownloadManagerActivity.DownloadItem item) {
        this.adapter = adapter;
        this.id = id;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        adapter.activity.downloadManager.retry(id, new DownloadListener(new ItemActionListener(adapter, item)));
        // Redraws the list so the retried row shows its new state.
        adapter.notifyDataSetChanged();
    }
}
