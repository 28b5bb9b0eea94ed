/*
 * Click handler for a finished download's row: it opens the book with bookId through BookOpener
 * and uses the adapter's activity as the context.
 */
package com.valrovo.reader.gui.view;

import android.view.View;

import app.notes.BookOpener;

/**
 * Opens the installed book of a finished download.
 */
class ReadClickListener implements View.OnClickListener {
    final DownloadManagerActivity.DownloadAdapter adapter;
    final long bookId;

    ReadClickListener(DownloadManagerActivity.DownloadAdapter adapter, long bookId) {
        this.adapter = adapter;
        this.bookId = bookId;
    }

    @Override
    public void onClick(View view) {
        BookOpener.getInstance(adapter.activity).openBookNewTask(bookId, true);
    }
}
