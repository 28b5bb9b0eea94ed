/*
 * Volley error listener for LoginCompleteFragment requests. It cancels the progress dialog and
 * lets DataManager.parseError report the error.
 */
package app.account;

import android.app.ProgressDialog;

import app.network.DataManager;
import app.session.SessionIds;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SignInErrorHandler implements Response.ErrorListener {

    final LoginCompleteFragment host;
    final ProgressDialog progressDialog;

    SignInErrorHandler(LoginCompleteFragment loginCompleteFragment, ProgressDialog progressDialog) {
        host = loginCompleteFragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        progressDialog.cancel();
        // Only errors that parse as type 1 go to SessionIds.handleSessionError, whose callback
        // finishes the host activity.
        if (DataManager.parseError(volleyError, true).getType() == 1) {
            SessionIds.handleSessionError(host.getActivity(), new Runnable() {
                @Override
                public void run() {
                    host.getActivity().finish();
                }
            });
        }
    }
}
