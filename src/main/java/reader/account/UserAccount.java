/*
 * Keeps one process-wide record of the reader account (session, name, email, credit and purchased
 * book ids), both in memory and in a SharedPreferences file. It talks to the server by building
 * query-string URLs and queuing JSON requests through DataManager. getInstance creates the
 * instance and loads any saved session on first use. Later calls read the session field, so a
 * login must be saved or restored first. Results come back through Callback with an integer
 * status: 3 when input is rejected before sending, 0 on a network error, 5 with the response
 * otherwise, and 4 from checkCredit when the reply lacks a usable credit value.
 */
package reader.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovo.reader.WriteReviewActivity;
import com.valrovo.reader.gui.logic.ListSerializer;

import ir.valrovo.reader.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.reader.ui.DeviceInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.ServerConfig;
import app.network.DataManager;

import com.android.volley.toolbox.JsonObjectRequest;

import settings.Settings;

public class UserAccount {

	private static UserAccount instance;

	private Context context;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * first creates the instance; response callbacks run there.
	 */
	private Handler mainHandler = new Handler();

	private boolean loggedIn = false;
	private String session = null;
	public String email;
	public String userName;
	public int credit;
	public ArrayList<String> purchases;
	private static final String SHARED_PREF_NAME = "last_config.xml";
	/**
	 * These key names double as the JSON field names read from login and credit replies.
	 */
	private static final String SESSION = "session";
	private static final String NAME = "name";
	private static final String CREDIT = "credit";
	private static final String EMAIL = "email";
	private static final String PURCHASE = "purchase";

	private UserAccount(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Synchronized so that only one instance is ever built; the context from the first call is
	 * kept for all later ones.
	 */
	public static synchronized UserAccount getInstance(Context context) {
		if (instance == null) {
			instance = new UserAccount(context);
			instance.restoreSession();
		}
		return instance;
	}

	/**
	 * Fields are assigned as keys are read. A missing key throws JSONException after earlier
	 * fields have changed and before anything is saved.
	 */
	public void saveLogin(JSONObject response) throws JSONException {
		int i = 0;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		// The flag is set before any key is read, so it stays true even when a key is missing and
		// the method throws.
		loggedIn = true;
		session = response.getString(SESSION);
		userName = response.getString(NAME);
		credit = response.getInt(CREDIT);
		email = response.getString(EMAIL);
		String serializedPurchases;
		try {
			JSONArray bookIds = response.getJSONArray(PURCHASE);
			purchases = new ArrayList<String>(bookIds.length());
			for (; i < bookIds.length(); i++) {
				// Each id must be a JSON string; any other type fails the cast.
				purchases.add((String) bookIds.get(i));
			}
			serializedPurchases = ListSerializer.serialize(purchases);
		} catch (IOException e) {
			e.printStackTrace();
			serializedPurchases = "";
		}
		// commit writes synchronously, so the login is on disk when the method returns.
		prefs.edit()
			.putString(SESSION, session)
			.putString(NAME, userName)
			.putInt(CREDIT, credit)
			.putString(PURCHASE, serializedPurchases)
			.putString(EMAIL, email)
			.commit();
	}

	public void postComment(long bookId, String review, Callback callback) throws UnsupportedEncodingException {
		String deviceId = DeviceInfo.deviceId(context);
		// A review made only of spaces is not empty, so it is still sent.
		if (review == null || TextUtils.isEmpty(review)) {
			callback.onResult(3, null);
			return;
		}
		// The request carries a fixed user value and the device id rather than the session.
		String encodedUrl = ServerConfig.baseUrl() + "/api/users.php?option=Msg&view=AddMsgCommentUser&user=reader_anonymous&libraryid=" + Settings.getLibraryId() + "&newsid="
				+ bookId + "&review=" + URLEncoder.encode(review, "utf-8") + "&deviceId=" + URLEncoder.encode(deviceId, "utf-8");
		request(encodedUrl, callback);
	}

	public void addReview(long bookId, String review, int rate, Callback callback) throws UnsupportedEncodingException {
		// review must be non-null. "" or a single space, a bookId of −1 and a negative rate are
		// rejected, but two spaces pass.
		if (review.equals("") || review.equals(" ") || bookId == -1 || rate < 0) {
			((WriteReviewActivity) callback).onResult(3, null);
			return;
		}
		String encodedUrl = ServerConfig.baseUrl() + "/index.php?r=soap/addreview&session=" + session + "&bookId=" + bookId + "&review="
				+ URLEncoder.encode(review, "utf-8") + "&rate=" + rate;
		request(encodedUrl, callback);
	}

	public void buyBook(String bookid, Callback callback) {
		// Only null is rejected; an empty id is still sent.
		if (bookid == null) {
			callback.onResult(3, null);
			return;
		}
		String uri = ServerConfig.baseUrl() + "/index.php?r=soap/buybook&session=" + session + "&bookId=" + bookid;
		request(uri, callback);
	}

	public void request(String url, final Callback callback) {
		// One listener object serves both the response path and the error path of the request.
		RequestListener requestListener = new RequestListener(callback);
		DataManager.getInstance(context).addRequest(new JsonObjectRequest(url, requestListener, requestListener));
	}

	public void changePassword(String oldPass, String newPass, Callback callback) {
		// Both passwords go through encodeParam, so a null becomes the text null instead of
		// throwing.
		String uri = ServerConfig.baseUrl() + "/index.php?r=soap/changePass&session=" + session + "&oldPass=" + encodeParam(oldPass) + "&newPass=" + encodeParam(newPass);
		request(uri, callback);
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8; this line only turns the checked exception into
			// an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public void checkCredit(final Callback callback) {
		String uri = ServerConfig.baseUrl() + "/index.php?r=soap/checkcredit&session=" + session;
		// Wraps the caller's callback so that a received credit value is stored before the caller
		// hears about it.
		request(uri, new Callback() {
			
			@Override
			public void onResult(int status, JSONObject result) {
				if (status == 5) {
					 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
					 try {
						setLoggedIn(true);
						// A missing or non-integer credit makes getInt throw. That is reported as
						// status 4 and skips the forward below.
						credit = result.getInt(CREDIT);
						prefs.edit()
							.putInt(CREDIT, credit)
							.commit();
						 
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onResult(4, result);
						return;
					}
				}
				// Other statuses, such as 0 on a network error, pass through unchanged.
				callback.onResult(status, result);
			}
		});
	}
	public String getSession() {
		return session;
	}

	
	public boolean restoreSession() {
		// When both fields are already in memory, the preferences are not read again.
		if (session != null && email != null) {//already loaded in memory
			setLoggedIn(true);
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		// Without a stored session key nothing is loaded, and the method returns false.
		if (prefs.contains(SESSION)) {
			session = prefs.getString(SESSION, null);
			userName = prefs.getString(NAME, null);
			credit = prefs.getInt(CREDIT, 0);
			email = prefs.getString(EMAIL, null);
			try {
				// If deserializing fails, purchases keeps its previous value.
				purchases = (ArrayList<String>) ListSerializer.deserialize(prefs.getString(PURCHASE, ""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A stored session without an email still counts as logged out here.
			if (session != null && email != null) {
				setLoggedIn(true);
				return true;
			}
		}
		return false;
	}

	public void logout() {
		 // Only these four keys are removed. The stored purchase list, the purchases field and the
		 // loggedIn flag stay as they are.
		 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		 prefs.edit()
		 	.remove(SESSION)
		 	.remove(NAME)
		 	.remove(EMAIL)
		 	.remove(CREDIT)
		 	.commit();
		 userName = null;
		 session = null;
		 email = null;
		 credit = 0;
	}

	public interface Callback {
		void onResult(int status, JSONObject response);
	}

	public interface RequestTag {
	}

	public void register(String email, String password, String deviceId, String fullName, Callback callback) throws UnsupportedEncodingException {
		// deviceId and fullName are not checked; they go straight to URLEncoder.encode.
		if (email == null || password == null) {
			callback.onResult(3, null);
			return;
		}
		String encodedUrl = ServerConfig.baseUrl() + "/index.php?r=soap/register&email=" + URLEncoder.encode(email, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") + "&deviceId=" + URLEncoder.encode(deviceId, "utf-8") + "&name="
				+ URLEncoder.encode(fullName, "utf-8");
		request(encodedUrl, callback);
	}

	/**
	 * Updates memory and preferences together, so a later restoreSession sees the same value.
	 */
	public void setCredit(int credit) {
		this.credit = credit;

		 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		 prefs.edit()
			.putInt(CREDIT, credit)
			.commit();
	}

	/**
	 * Memory only: this flag is never written to preferences.
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void setUserName(String fullname) {
		userName = fullname;
		
		 SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		 prefs.edit()
		 	.putString(NAME, userName)
		 	.commit();
	}

	public void savePurchases(JSONArray bookIds) {
		// Replaces the list outright instead of merging it with earlier purchases.
		purchases = new ArrayList<String>(bookIds.length());
		for (int i = 0; i < bookIds.length(); i++) {
			// Entries whose get throws JSONException are skipped, and the rest keep their order.
			try {
				purchases.add((String) bookIds.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);

		// If serializing fails, the preferences keep the old list while memory holds the new one.
		try {
			prefs.edit()
				.putString(PURCHASE, ListSerializer.serialize(purchases))
				.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class RequestListener implements Response.Listener, Response.ErrorListener {
		final Callback callback;

		RequestListener(Callback callback) {
			this.callback = callback;
		}

		/**
		 * The callback is not called here; a notifier is posted to mainHandler, and the callback
		 * runs on that handler's thread.
		 */
		@Override
		public void onResponse(Object response) {
			JSONObject resp = (JSONObject) response;
			mainHandler.post(new CallbackNotifier(callback, resp));
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Errors skip mainHandler and reach the callback directly, with status 0 and no
			// response.
			callback.onResult(0, null);
		}
	}

	@Override
	public String toString() {
		String out = "[User] name: " + userName + " email: " + email + " Credit: " + credit + " isLogin: " + loggedIn + " purchase : ";
		if (purchases != null) {
			for (String bookId : purchases)
				out += " " + bookId;
		}
		return out;
	}

	public void showEditInfoDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = View.inflate(activity, R.layout.dialog_userinfo, null);
		TextView txtEmail = (TextView) view.findViewById(R.id.textView1);
		TextView txtName = (TextView) view.findViewById(R.id.textView2);
		final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
		final EditText phoneEdit = (EditText) view.findViewById(R.id.editText2);
		final Button confirmButton = (Button) view.findViewById(R.id.reader_font_size_plus);
		
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

		confirmButton.setText(activity.getString(R.string.information));
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		// show() must come first: the view gets a parent only once the dialog attaches it, and the
		// padding call needs that parent.
		dialog.show();
		((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String name = nameEdit.getText().toString();
				// An empty name is refused with a toast, and nothing is sent.
				if (name.equals("")) {
					Toast.makeText(activity, R.string.full_name, Toast.LENGTH_LONG).show();
					return;
				}
				// The inputs stay disabled while the request is pending; the callback enables them
				// again whatever the status.
				progressBar.setVisibility(View.VISIBLE);
				nameEdit.setEnabled(false);
				phoneEdit.setEnabled(false);
				// The phone text is never null, so a tell parameter is always sent, even when it
				// is empty.
				String phone = phoneEdit.getText().toString();
				try {
					updateUserInfo(UserAccount.this, name, phone, new UserAccount.Callback() {

						@Override
						public void onResult(int status, JSONObject response) {
							nameEdit.setEnabled(true);
							phoneEdit.setEnabled(true);
							progressBar.setVisibility(View.INVISIBLE);
							// Only on status 5 is the new name saved locally and the dialog
							// closed; otherwise the dialog stays open for another try.
							if (status == 5) {
								Toast.makeText(activity, R.string.information_was_registered_successfully, Toast.LENGTH_LONG).show();
								setUserName(name);
								dialog.cancel();
							} else
								Toast.makeText(activity, R.string.problem_in_registerd_information, Toast.LENGTH_LONG).show();
						}
					});
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Package-level helper that reads the account's session directly. A null phone leaves out the
	 * tell parameter.
	 */
	static void updateUserInfo(UserAccount account, String name, String phone, Callback callback) throws UnsupportedEncodingException {
		String url = ServerConfig.baseUrl() + "/index.php?r=soap/setuserinfo&session=" + account.session + "&name=" + URLEncoder.encode(name, "utf-8")
				+ (phone != null ? "&tell=" + URLEncoder.encode(phone, "utf-8") : "");

		account.request(url, callback);
	}
}
