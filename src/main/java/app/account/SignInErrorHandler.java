package app.account;

import android.app.ProgressDialog;

import app.network.DataManager;
import app.session.SessionIds;

import o.p_2;
import o.s_2;

class SignInErrorHandler implements p_2.a_2 {

    final LoginCompleteFragment host;
    final ProgressDialog progressDialog;

    SignInErrorHandler(LoginCompleteFragment loginCompleteFragment, ProgressDialog progressDialog) {
        host = loginCompleteFragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void f(s_2 volleyError) {
        progressDialog.cancel();
        if (DataManager.parseError(volleyError, true).getCode() == 1) {
            SessionIds.handleSessionError(host.getActivity(), new Runnable() {
                @Override
                public void run() {
                    host.getActivity().finish();
                }
            });
        }
    }
}
