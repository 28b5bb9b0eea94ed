/*
 * Volley success listener held by a LoginCompleteFragment. It ignores the response body and stores
 * the user's profile in default shared preferences. It then switches the shared progress dialog to
 * sync mode and runs a full sync.
 */
package app.account;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ir.valrovo.reader.R;

import com.android.volley.Response;

import app.sync.SyncManager;

class LoginResponseHandler implements Response.Listener {

    final LoginCompleteFragment host;
    final String phone;
    final String education;
    final ProgressDialog progressDialog;

    LoginResponseHandler(LoginCompleteFragment loginCompleteFragment, String phone, String education, ProgressDialog progressDialog) {
        host = loginCompleteFragment;
        this.phone = phone;
        this.education = education;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResponse(Object response) {
        // commit writes synchronously, so isLogin and the profile are on disk before the sync
        // starts. Name and picture come from LoginCompleteFragment's static fields.
        PreferenceManager.getDefaultSharedPreferences(host.getActivity())
                .edit()
                .putString("user_name", LoginCompleteFragment.name)
                .putString("user_picUrl", LoginCompleteFragment.picUrl)
                .putString("user_phone", phone)
                .putBoolean("isLogin", true)
                .putString("user_education", education)
                .commit();
        Toast.makeText(host.getActivity(), "Info set Correctly", Toast.LENGTH_LONG).show();
        progressDialog.setMessage(host.getActivity().getString(R.string.synchronizing));
        // The listener and callback receive this handler so they can reach its progressDialog and
        // host.
        SyncManager.getInstance().setStatusListener(new ProgressMessageListener(this));
        SyncManager.getInstance().runAll(new SyncCompleteCallback(this));
    }
}
