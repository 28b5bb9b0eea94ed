package app.sync;

/**
 * Runnable whose run only calls hide on the indicator given at construction.
 */
class HideIndicatorTask implements Runnable {
    final SyncManager.SyncIndicator indicator;

    HideIndicatorTask(SyncManager.SyncIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void run() {
        SyncManager.SyncIndicator.hide(indicator);
    }
}
