/*
 * Shows a profile form that is filled from fragment arguments and sends the edited profile to the
 * server. newInstance packs name, email and picture URL into the arguments, and onCreateView
 * unpacks them into the form and sets up a progress dialog and a back-press callback. onClick
 * checks the name, builds a JSON body around the stored session and queues it through DataManager.
 * LoginResponseHandler and SignInErrorHandler receive the result together with the progress
 * dialog.
 */
package app.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.DataManager;
import app.session.SessionIds;

import ir.valrovo.reader.R;

/**
 * Completes the profile after sign-up or Google sign-in: shows the name and email, takes the phone
 * and education, sends them with the session, then runs the full sync. Leaving signs the user out.
 */
public class LoginCompleteFragment extends Fragment implements View.OnClickListener {
    /**
     * These fields are static, so every instance shares them and they outlive the fragment;
     * onCreateView sets both from the arguments, and onClick overwrites name with the edited
     * field.
     */
    public static String name, picUrl;

    /**
     * The email is kept per instance; it is only displayed and is sent as "mail", never edited.
     */
    private String email;
    private EditText nameField, phoneField, educationField;
    private ProgressDialog progressDialog;

    /**
     * The values travel in a Bundle so a re-created fragment gets them back; onCreateView reads
     * the same three keys.
     */
    public static LoginCompleteFragment newInstance(String name, String email, String picUrl) {
        LoginCompleteFragment fragment = new LoginCompleteFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("email", email);
        args.putString("picUrl", picUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_complete, container, false);
        // getArguments() must be non-null, so the fragment has to be built through newInstance.
        name = getArguments().getString("name");
        picUrl = getArguments().getString("picUrl");
        email = getArguments().getString("email");

        ((TextView) view.findViewById(R.id.account_email)).setText(email);
        nameField = view.findViewById(R.id.account_name);
        nameField.setText(name);
        phoneField = view.findViewById(R.id.account_phone);
        educationField = view.findViewById(R.id.account_education);
        view.findViewById(R.id.account_confirm).setOnClickListener(this);

        // The dialog cannot be cancelled by the user, so it stays up until code closes it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.sonnect_to_server));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        // The callback is bound to the view's lifecycle, so it is dropped with the view; being
        // enabled from the start, it takes every back press in place of the default handling.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Cancel only closes the dialog (null listener); OK passes the fragment to
                // ExitDialogListener.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.account_exit_message)
                        .setPositiveButton(android.R.string.ok, new ExitDialogListener(LoginCompleteFragment.this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        // The edited name goes into the static field before the check, so even an empty entry
        // replaces the earlier value.
        name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        String education = educationField.getText().toString();
        // Only the name is required; empty phone and education are sent as empty strings.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.full_name, Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("session", SessionIds.getSession(getActivity()));
            body.put("name", name);
            body.put("mail", email);
            body.put("phone", phone);
            body.put("education", education);
            body.put("picUrl", picUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog is shown before queueing; the success handler also gets phone and education.
        progressDialog.show();
        // Volley's JsonObjectRequest sends a POST when a body is given.
        DataManager.getInstance(getActivity()).addRequest(new JsonObjectRequest(ServerConfig.baseUrl() + "/api/Register/SetInfo", body,
                new LoginResponseHandler(this, phone, education, progressDialog), new SignInErrorHandler(this, progressDialog)));
    }
}
