package app.sync;

/**
 * Runnable whose run only calls animateOut on the indicator given at construction.
 */
class DeleteVersionTask implements Runnable {
    final SyncManager.SyncIndicator table;

    DeleteVersionTask(SyncManager.SyncIndicator indicator) {
        this.table = indicator;
    }

    @Override
    public void run() {
        SyncManager.SyncIndicator.animateOut(table);
    }
}
