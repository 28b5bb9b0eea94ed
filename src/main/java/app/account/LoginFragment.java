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
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;

import ir.valrovo.reader.R;

import java.net.URLEncoder;

import n4.b_2;
import n4.c_2;

import o.n_2;
import o.p_2;
import o.s_2;

import p.e_2;
import p.g_2;

import v1.l_2;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private int type; // 0=SignIn , 1=SignUp|GoogleLogin

    ProgressDialog progressDialog;
    private p_2.a_2 errorListener;

    private MaterialEditText emailField;
    private MaterialEditText passwordField;
    private TextView forgotPasswordView;
    private AppCompatButton googleButton, signInButton, signUpButton;
    private GoogleSignInClient googleSignInClient;
    private TextView signInSwitchView;

    static void storeLoginResult(final LoginFragment loginFragment, c_2 jsonObject, final String email) {
        try {
            String session = jsonObject.g("session");
            SessionIds.saveSession(loginFragment.getActivity(), session);
            SessionIds.saveUserInfo(loginFragment.getActivity(), jsonObject.e("info"), email);
        } catch (b_2 e2) {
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
        final String name = acct.L();
        final String email = acct.M();
        final Uri picUrl = acct.N();
        final String pass = c.i_2.k(email + "YOUR_SESSION_SALT");
        String deviceId = DeviceInfo.deviceId(MyApplication.context);

        String url = ServerConfig.baseUrl() + "/api/Register/getSession";
        c_2 postBody = new c_2();
        try {
            postBody.p("mail", email);
            postBody.p("password", pass);
            postBody.p("device", URLEncoder.encode(deviceId));
        } catch (b_2 e2) {
            e2.printStackTrace();
        }

        toggleProgress(true, null);

        // 1 = POST
        e_2 apiRequest = new e_2(1, url, postBody, new p_2.b_2() {
            @Override
            public void d(Object response) {
                c_2 happyJSON = (c_2) response;
                toggleProgress(false, null);
                String session;
                try {
                    session = happyJSON.g("session");
                    SessionIds.saveSession(getActivity(), session);
                } catch (b_2 e) {
                    e.printStackTrace();
                }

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
        if (requestCode == 9001) {
            d1.a_2 result;
            if (data == null) {
                result = new d1.a_2(null, Status.k);
            } else {
                Status status = (Status) data.getParcelableExtra("googleSignInStatus");
                GoogleSignInAccount signInAccount = (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
                if (signInAccount == null) {
                    result = new d1.a_2(null, status == null ? Status.k : status);
                } else {
                    result = new d1.a_2(signInAccount, Status.i);
                }
            }
            GoogleSignInAccount account = result.a();
            v1.i_2<GoogleSignInAccount> task = result.getStatus().P() && account != null
                    ? l_2.e(account)
                    : l_2.d(com.google.android.gms.common.internal.b_2.a(result.getStatus()));
            try {
                GoogleSignInAccount t = task.k(ApiException.class);
                loginWithGoogle(t);
            } catch (ApiException e) {
                System.out.println("#### signInResult:failed code=" + e.b());
            }
        }
    }

    // ***************** click  ***************************

    @Override
    public void onClick(View v) {

        final String email = emailField.getText().toString();
        final String pass = passwordField.getText().toString();

        if (v.getId() == R.id.by_google) {
            Intent signInIntent;
            signInIntent = googleSignInClient.getSignInIntent();

            this.startActivityForResult(signInIntent, 9001);
        }

        // Register user
        if (v.getId() == R.id.sign_up) {
            if (!validateCredentials(email, pass)) {
                return;
            }
            String deviceId = DeviceInfo.deviceId(MyApplication.context);

            String url = ServerConfig.baseUrl() + "/api/Register/SignUp";
            c_2 postBody = new c_2();
            try {
                postBody.p("mail", email);
                postBody.p("password", pass);
                postBody.p("device", URLEncoder.encode(deviceId));
                postBody.p("package", MyApplication.context.getPackageName());
            } catch (b_2 e2) {
                e2.printStackTrace();
            }

            toggleProgress(true, null);

            e_2 apiRequest = new e_2(url, postBody, new p_2.b_2() {
                @Override
                public void d(Object response) {
                    c_2 happyJSON = (c_2) response;
                    toggleProgress(false, null);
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
            c_2 postBody = new c_2();
            try {
                postBody.p("mail", email);
                postBody.p("password", pass);
                postBody.p("device", URLEncoder.encode(deviceId));
            } catch (b_2 e2) {
                e2.printStackTrace();
            }


            toggleProgress(true, getActivity().getString(R.string.sonnect_to_server));

            e_2 apiRequest = new e_2(url, postBody, new p_2.b_2() {
                @Override
                public void d(Object response) {
                    c_2 happyJSON = (c_2) response;
                    storeLoginResult(LoginFragment.this, happyJSON, email);
                    progressDialog.setMessage(getActivity().getString(R.string.synchronizing));
                    SyncManager.getInstance().setStatusListener(new SyncMessageListener(LoginFragment.this));
                    SyncManager.getInstance().runAll(new SyncSuccessCallback(LoginFragment.this));
                }
            }, errorListener);

            DataManager.getInstance(getActivity()).addRequest(apiRequest);
        }

        // Forgot Password Request
        if (v.getId() == R.id.forgot_password) {
            if (!validateCredentials(email, "pass")) {
                return;
            }
            String deviceId = DeviceInfo.deviceId(MyApplication.context);
            String url = ServerConfig.baseUrl() + "/api/register/ForgotPassword?mail=" + URLEncoder.encode(email) + "&device=" + URLEncoder.encode(deviceId);

            forgotPasswordView.setEnabled(false);
            forgotPasswordView.setText(R.string.sending_request);

            n_2<String> request = new g_2(url, new p_2.b_2() {
                @Override
                public void d(Object response) {
                    String happyJSON = (String) response;
                    forgotPasswordView.setEnabled(true);
                    forgotPasswordView.setText(R.string.forgot_password);
                    Toast.makeText(getActivity(), R.string.change_pass_link_send, Toast.LENGTH_LONG).show();
                }
            }, errorListener);

            request.A(DataManager.defaultRetryPolicy());

            DataManager.getInstance(getActivity()).getRequestQueue().a(request);
        }

        // Switch SignIn to SignUp
        if (v.getId() == R.id.sign_in_sign_out_switch) {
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
        errorListener = new p_2.a_2() {
            @Override
            public void f(s_2 error) {
                toggleProgress(false, null);

                DataManager.parseError(error, true);
            }
        }; // Error listener for requests.

        // GOOGLE
        if (type == 1) {

            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.s);
            builder.b();
            GoogleSignInOptions gso = builder.build();

            googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            GoogleSignInAccount acct = com.google.android.gms.auth.api.signin.internal.h_2.b(getActivity()).a(); // previously signed-in account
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
        LoginFragment fragment = new LoginFragment();
        fragment.type = type;
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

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
        type = getArguments().getInt("type");

        View view = inflater.inflate(R.layout.fragment_email_login_v2, container, false);

        googleButton = view.findViewById(R.id.by_google);
        signInButton = view.findViewById(R.id.sign_in);
        signUpButton = view.findViewById(R.id.sign_up);

        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);

        forgotPasswordView = view.findViewById(R.id.forgot_password);
        signInSwitchView = view.findViewById(R.id.sign_in_sign_out_switch);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.sonnect_to_server));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        googleButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        signInSwitchView.setOnClickListener(this);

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
