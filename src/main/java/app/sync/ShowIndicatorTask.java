package app.sync;

/**
 * Runnable whose run only calls show on the indicator given at construction.
 */
class ShowIndicatorTask implements Runnable {
    final SyncManager.SyncIndicator indicator;

    ShowIndicatorTask(SyncManager.SyncIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void run() {
        SyncManager.SyncIndicator.show(indicator);
    }
}
