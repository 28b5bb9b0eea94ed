package app.sync;

/**
 * Runnable whose run only calls animateOut on the indicator given at construction.
 */
class ShowIndicatorTask implements Runnable {
    final SyncManager.SyncIndicator table;

    ShowIndicatorTask(SyncManager.SyncIndicator indicator) {
        this.table = indicator;
    }

    @Override
    public void run() {
        SyncManager.SyncIndicator.animateOut(table);
    }
}
