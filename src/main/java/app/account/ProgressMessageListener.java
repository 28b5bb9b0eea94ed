package app.account;

import app.sync.SyncManager;

class ProgressMessageListener implements SyncManager.SyncStatusListener {
    final LoginResponseHandler owner;

    ProgressMessageListener(LoginResponseHandler loginAccountErrorHandler) {
        this.owner = loginAccountErrorHandler;
    }

    @Override
    public void onStatus(String str) {
        this.owner.progressDialog.setMessage(str);
    }
}
