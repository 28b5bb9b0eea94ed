package app.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

import ir.valrovo.reader.R;

/**
 * The signed-in session and the user's profile, kept in the default SharedPreferences.
 */
public class SessionIds {
    private static final String SESSION = "session";
    private final Context context;

    public SessionIds(Context context) {
        this.context = context;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveSession(Context context, String session) {
        prefs(context).edit().putString(SESSION, session).commit();
    }

    /** The stored session, or "" when nobody is signed in. */
    public static String getSession(Context context) {
        return prefs(context).getString(SESSION, "");
    }

    /**
     * Stores the profile the server sent with the session under the keys the account screens
     * read; without info only the session stays saved.
     */
    public static void saveUserInfo(Context context, JSONObject info, String email) {
        if (info == null) {
            return;
        }
        prefs(context).edit()
                .putString("user_name", info.optString("name"))
                .putString("user_picUrl", info.optString("picUrl"))
                .putString("user_phone", info.optString("phone"))
                .putString("user_education", info.optString("education"))
                .putString("user_mail", email)
                .putBoolean("isLogin", true)
                .commit();
    }

    /** Tells the user the session has ended, forgets it, then runs next. */
    public static void handleSessionError(Activity activity, Runnable next) {
        Toast.makeText(activity, R.string.net_session_expired, Toast.LENGTH_LONG).show();
        new SessionIds(activity).clear();
        next.run();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getSession(context));
    }

    public void clear() {
        prefs(context).edit().remove(SESSION).commit();
    }

    public void signOut() {
        prefs(context).edit().remove(SESSION).remove("user_name").remove("user_picUrl").remove("user_phone")
                .remove("user_education").remove("user_mail").remove("isLogin").commit();
    }
}
