/*
 * Replaces the owning LoginResponseHandler's progress dialog message with each sync status string
 * as it arrives.
 */
package app.account;

import app.sync.SyncManager;

class ProgressMessageListener implements SyncManager.SyncStatusListener {
    final LoginResponseHandler owner;

    ProgressMessageListener(LoginResponseHandler responseHandler) {
        this.owner = responseHandler;
    }

    @Override
    public void onStatus(String status) {
        this.owner.progressDialog.setMessage(status);
    }
}
