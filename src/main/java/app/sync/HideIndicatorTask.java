package app.sync;

/**
 * Runnable whose run only calls animateIn on the indicator given at construction.
 */
class HideIndicatorTask implements Runnable {
    final SyncManager.SyncIndicator table;

    HideIndicatorTask(SyncManager.SyncIndicator indicator) {
        this.table = indicator;
    }

    @Override
    public void run() {
        SyncManager.SyncIndicator.animateIn(table);
    }
}
