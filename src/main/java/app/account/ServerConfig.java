package app.account;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valrovo.reader.MyApplication;

import ir.valrovo.reader.R;

/**
 * The one server address of the app: every request URL is built from baseUrl().
 */
public class ServerConfig {

    /**
     * The API root without a trailing slash, from the "api_base_url" setting, or the string
     * resource when the setting is empty.
     */
    public static String baseUrl() {
        Context context = MyApplication.context;
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("api_base_url", null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.net_api_base_url);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
