/*
 * Writes each sync status string into LoginFragment's progress dialog while the post-sign-in sync
 * runs.
 */
package app.account;

import app.sync.SyncManager;

class SyncMessageListener implements SyncManager.SyncStatusListener {
    final LoginFragment outer;

    SyncMessageListener(LoginFragment loginFragment) {
        this.outer = loginFragment;
    }

    @Override
    public void onStatus(String status) {
        this.outer.progressDialog.setMessage(status);
    }
}
