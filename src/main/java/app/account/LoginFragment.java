/*
 * Email/password and Google login screen. It posts credentials to the server's register endpoints
 * through Volley and stores the session that comes back. A type argument picks the controls: 0
 * shows sign-in and forgot-password, any other value shows sign-up and Google. Sign-up and Google
 * success push LoginCompleteFragment to finish the profile. Sign-in success instead starts a full
 * sync, in which SyncMessageListener and SyncSuccessCallback update and then close the shared
 * progressDialog. The three JSON requests share errorListener, built in onCreate, which hides the
 * dialog and passes the error to DataManager.parseError.
 */
package app.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.network.DataManager;
import app.reader.ui.DeviceInfo;
import app.session.SessionIds;
import app.sync.SyncManager;

import com.valrovo.reader.MyApplication;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.rengwuxian.materialedittext.MaterialEditText;

import ir.valrovo.reader.R;

import java.net.URLEncoder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the "type" argument in onCreate and onCreateView. Layout treats 0 as sign-in and
     * any other value as sign-up; onCreate sets up Google only for exactly 1.
     */
    private int type; // 0=SignIn , 1=SignUp|GoogleLogin

    /**
     * Created in onCreateView, so it is still null during onCreate. Package-private so
     * SyncMessageListener can write status text into it.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned at the start of onCreate, before the automatic Google login at the end of onCreate
     * can send a request that uses it.
     */
    private Response.ErrorListener errorListener;

    private MaterialEditText emailField;
    private MaterialEditText passwordField;
    private TextView forgotPasswordView;
    private AppCompatButton googleButton, signInButton, signUpButton;
    /**
     * Built only when type is 1, which is also the only case where the Google button is visible.
     */
    private GoogleSignInClient googleSignInClient;
    private TextView signInSwitchView;

    /**
     * Saves the session token first, then the "info" object together with the email. If "session"
     * is missing, the exception skips both saves; if only "info" is missing, the session is
     * already stored. Errors are only printed, so callers go on as if login succeeded.
     */
    static void storeLoginResult(final LoginFragment loginFragment, JSONObject jsonObject, final String email) {
        try {
            String session = jsonObject.getString("session");
            SessionIds.saveSession(loginFragment.getActivity(), session);
            SessionIds.saveUserInfo(loginFragment.getActivity(), jsonObject.getJSONObject("info"), email);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    // Validate form
    private boolean validateCredentials(String email, String pass) {
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), "Email should not be empty!", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!email.matches(".+@.+\\..+")) {
            Toast.makeText(getActivity(), "Enter correct Email!", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(pass)) {
            Toast.makeText(getActivity(), "Password should not be empty!", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // ************************** GOOGLE ********************************

    private void loginWithGoogle(GoogleSignInAccount acct) {
        // Exchanges the Google ID token for a server session. Only the session is saved here;
        // name, email and photo URL are handed to LoginCompleteFragment as arguments, the photo as
        // a string or null.
        final String name = acct.getDisplayName();
        final String email = acct.getEmail();
        final Uri picUrl = acct.getPhotoUrl();
        final String idToken = acct.getIdToken();
        String deviceId = DeviceInfo.deviceId(MyApplication.context);

        String url = ServerConfig.baseUrl() + "/api/Register/getSession";
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("mail", email);
            postBody.put("idToken", idToken);
            // The device id is URL-encoded even though it goes into a JSON body; the other
            // requests do the same.
            postBody.put("device", URLEncoder.encode(deviceId));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // When this runs from onCreate the dialog does not exist yet, so nothing is shown and the
        // automatic login runs without a spinner.
        toggleProgress(true, null);

        JsonObjectRequest apiRequest = new JsonObjectRequest(Request.Method.POST, url, postBody, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject happyJSON = (JSONObject) response;
                toggleProgress(false, null);
                String session;
                try {
                    // A missing "session" is only printed, and the next fragment is still pushed.
                    session = happyJSON.getString("session");
                    SessionIds.saveSession(getActivity(), session);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Added on top of this fragment rather than replacing it, and put on the back
                // stack so Back returns to this form.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLayout, LoginCompleteFragment.newInstance(name, email, picUrl == null ? null : picUrl.toString()))
                        .addToBackStack(null)
                        .commit();

            }
        }, errorListener);

        DataManager.getInstance(getActivity()).addRequest(apiRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9001 has to match the request code passed to startActivityForResult in onClick.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed. In that case only the status
                // code is printed and the screen does not change.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                loginWithGoogle(account);
            } catch (ApiException e) {
                System.out.println("#### signInResult:failed code=" + e.getStatusCode());
            }
        }
    }

    // ***************** click  ***************************

    @Override
    public void onClick(View v) {

        // Both fields are read on every click, including Google and the switch, although only the
        // credential branches use them.
        final String email = emailField.getText().toString();
        final String pass = passwordField.getText().toString();

        // The branches below are separate ifs, not else-ifs; each view has one id, so at most one
        // of them runs.
        if (v.getId() == R.id.by_google) {
            Intent signInIntent;
            signInIntent = googleSignInClient.getSignInIntent();

            this.startActivityForResult(signInIntent, 9001);
        }

        // Register user
        if (v.getId() == R.id.sign_up) {
            // On failure the toast has already been shown, so the click simply ends.
            if (!validateCredentials(email, pass)) {
                return;
            }
            String deviceId = DeviceInfo.deviceId(MyApplication.context);

            String url = ServerConfig.baseUrl() + "/api/Register/SignUp";
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("mail", email);
                postBody.put("password", pass);
                postBody.put("device", URLEncoder.encode(deviceId));
                // Only sign-up sends the app's package name.
                postBody.put("package", MyApplication.context.getPackageName());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            toggleProgress(true, null);

            // With a non-null body, this Volley constructor sends a POST.
            JsonObjectRequest apiRequest = new JsonObjectRequest(url, postBody, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    JSONObject happyJSON = (JSONObject) response;
                    toggleProgress(false, null);
                    // The session and user info are stored before the profile step. Name and
                    // picture go as null because email sign-up has neither.
                    storeLoginResult(LoginFragment.this, happyJSON, email);

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frameLayout, LoginCompleteFragment.newInstance(null, email, null))
                            .addToBackStack(null)
                            .commit();
                }
            }, errorListener);

            DataManager.getInstance(getActivity()).addRequest(apiRequest);
        }

        // SignIn to services
        if (v.getId() == R.id.sign_in) {
            if (!validateCredentials(email, pass)) {
                return;
            }
            String deviceId = DeviceInfo.deviceId(MyApplication.context);
            String url = ServerConfig.baseUrl() + "/api/Register/SignIn";
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("mail", email);
                postBody.put("password", pass);
                postBody.put("device", URLEncoder.encode(deviceId));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }


            // An explicit message is passed because an earlier sign-in's sync may have left a
            // status text in the dialog.
            toggleProgress(true, getActivity().getString(R.string.sonnect_to_server));

            JsonObjectRequest apiRequest = new JsonObjectRequest(url, postBody, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    JSONObject happyJSON = (JSONObject) response;
                    // The dialog is not hidden here. It stays up showing sync status until
                    // SyncSuccessCallback's onCompleted or onError hides it.
                    storeLoginResult(LoginFragment.this, happyJSON, email);
                    progressDialog.setMessage(getActivity().getString(R.string.synchronizing));
                    // The status listener is set before runAll so sync messages reach the dialog;
                    // SyncSuccessCallback clears it on completion.
                    SyncManager.getInstance().setStatusListener(new SyncMessageListener(LoginFragment.this));
                    SyncManager.getInstance().runAll(new SyncSuccessCallback(LoginFragment.this));
                }
            }, errorListener);

            DataManager.getInstance(getActivity()).addRequest(apiRequest);
        }

        // Forgot Password Request
        if (v.getId() == R.id.forgot_password) {
            // A non-empty placeholder password is passed so that only the email checks apply.
            if (!validateCredentials(email, "pass")) {
                return;
            }
            String deviceId = DeviceInfo.deviceId(MyApplication.context);
            // Sent as a GET, with the email and device id as URL-encoded query parameters.
            String url = ServerConfig.baseUrl() + "/api/register/ForgotPassword?mail=" + URLEncoder.encode(email) + "&device=" + URLEncoder.encode(deviceId);

            // The link is disabled and relabelled while the request runs; both listeners below
            // restore it.
            forgotPasswordView.setEnabled(false);
            forgotPasswordView.setText(R.string.sending_request);

            Request<String> request = new StringRequest(url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    forgotPasswordView.setEnabled(true);
                    forgotPasswordView.setText(R.string.forgot_password);
                    Toast.makeText(getActivity(), R.string.change_pass_link_send, Toast.LENGTH_LONG).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    forgotPasswordView.setEnabled(true);
                    forgotPasswordView.setText(R.string.forgot_password);
                    // Delegating to errorListener also calls toggleProgress(false), which cancels
                    // the progress dialog if it exists.
                    errorListener.onErrorResponse(error);
                }
            });

            // This request skips addRequest and goes straight onto the queue, so the default retry
            // policy is set here explicitly.
            request.setRetryPolicy(DataManager.defaultRetryPolicy());

            DataManager.getInstance(getActivity()).getRequestQueue().add(request);
        }

        // Switch SignIn to SignUp
        if (v.getId() == R.id.sign_in_sign_out_switch) {
            // Pushes a new instance of the opposite form on top: 0 becomes 1, and 1 or any other
            // value becomes 0. Back returns to this one.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frameLayout, newInstance(type == 0 ? 1 : 0))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hiding the dialog first matters because it is not cancelable, and a failed
                // request would otherwise leave the spinner blocking the screen.
                toggleProgress(false, null);

                DataManager.parseError(error, true);
            }
        }; // Error listener for requests.

        // GOOGLE
        type = getArguments().getInt("type");
        // Type is read from the arguments so it survives fragment recreation. getArguments is
        // non-null for instances built by newInstance.
        if (type == 1) {

            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            // The ID token requested here is what loginWithGoogle sends to the server.
            builder.requestIdToken(getString(R.string.google_server_client_id));
            GoogleSignInOptions gso = builder.build();

            googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            // If an account is already signed in on the device, login starts at once with that
            // account, without showing the picker.
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getActivity()); // previously signed-in account
            if (acct != null)
                loginWithGoogle(acct);
        }
    }

    /**
     * @param type 0 : SignIn no google services
     *             1 : SignUp google services
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(int type) {
        // Sets both the field and the argument; onCreate and onCreateView read the argument again,
        // and the argument is what outlives recreation.
        LoginFragment fragment = new LoginFragment();
        fragment.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty msg keeps the dialog's current text. Show and cancel are skipped while the
     * dialog is null, as it is during onCreate.
     */
    public void toggleProgress(boolean visible, String msg) {
        if (visible) {
            if (!TextUtils.isEmpty(msg))
                progressDialog.setMessage(msg);
            if (progressDialog != null) {
                progressDialog.show();
            }
        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read again here because the layout below depends on it.
        type = getArguments().getInt("type");

        View view = inflater.inflate(R.layout.fragment_email_login_v2, container, false);

        googleButton = view.findViewById(R.id.by_google);
        signInButton = view.findViewById(R.id.sign_in);
        signUpButton = view.findViewById(R.id.sign_up);

        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);

        forgotPasswordView = view.findViewById(R.id.forgot_password);
        signInSwitchView = view.findViewById(R.id.sign_in_sign_out_switch);

        // A new dialog is built for each view. It is not cancelable, so the user cannot dismiss it
        // while a request or sync runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.sonnect_to_server));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // All five controls go through onClick, which dispatches on the view id.
        googleButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        signInSwitchView.setOnClickListener(this);

        // Type 0 gives the sign-in form and any other value the sign-up form with Google. In
        // sign-up, forgot password is INVISIBLE rather than GONE, so it still takes up its space.
        if (type == 0) {
            signUpButton.setVisibility(View.GONE);
            googleButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            forgotPasswordView.setVisibility(View.VISIBLE);
            signInSwitchView.setText(R.string.signup);
        } else {
            signUpButton.setVisibility(View.VISIBLE);
            googleButton.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
            forgotPasswordView.setVisibility(View.INVISIBLE);
            signInSwitchView.setText(R.string.signin);
        }
        return view;
    }

}
