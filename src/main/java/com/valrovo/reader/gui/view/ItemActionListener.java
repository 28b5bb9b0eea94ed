/*
 * Handles clicks on one row's pause and remove buttons. For statuses 1, 2 and 6, pause runs on a
 * PauseThread; otherwise the download restarts through retry with a DownloadListener that keeps
 * this item current. Remove deletes the download from the manager and the offline library and
 * drops the row.
 */
package com.valrovo.reader.gui.view;

import android.view.View;

import ir.valrovo.reader.R;

class ItemActionListener implements View.OnClickListener {
    final DownloadManagerActivity.DownloadAdapter adapter;
    final DownloadManagerActivity.DownloadItem item;

    ItemActionListener(DownloadManagerActivity.DownloadAdapter adapter, DownloadManagerActivity.DownloadItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView2:
                if (this.item.status == 2 || this.item.status == 1 || this.item.status == 6) {
                    new PauseThread(this).start();
                } else {
                    this.adapter.activity.downloadManager.retry(this.item.downloadId, new DownloadListener(this));
                }
                break;
            case R.id.remove:
                this.adapter.activity.downloadManager.delete(this.item.downloadId);
                this.adapter.activity.offlineLibrary.delete(this.item.downloadId);
                this.adapter.activity.adapter.remove(this.item);
                break;
        }
        // Every click redraws at once, before any pause or retry has reported back.
        this.adapter.activity.adapter.notifyDataSetChanged();
    }
}
