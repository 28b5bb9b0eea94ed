package com.valrovo.net.download;

import rx.functions.Action1;

/**
 * Runs when a downloaded dictionary has been loaded: the row shows it as done.
 */
class DictionaryLoadedCallback implements Action1<Object> {
    final DownloadManagerV2Activity.DownloadViewHolder viewHolder;

    DictionaryLoadedCallback(DownloadManagerV2Activity.DownloadViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void call(Object loaded) {
        viewHolder.actionButton.setEnabled(true);
        viewHolder.updateButtons(true);
    }
}
