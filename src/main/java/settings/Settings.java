package settings;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valrovo.reader.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import ir.valrovo.reader.R;

/**
 * App-wide settings: the server config last fetched, the link mode, the library id and the
 * app's working folders.
 */
public class Settings {

    /**
     * Holds the server config JSON (ApiClient.ConfigClient.fetchConfig stores it); a new process
     * reads it back from the "server_config" setting.
     */
    public static class ConfigHolder {
        private static ConfigHolder instance;
        public JSONObject data;

        public static synchronized ConfigHolder get() {
            if (instance == null) {
                instance = new ConfigHolder();
                String saved = PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString("server_config", null);
                if (!TextUtils.isEmpty(saved)) {
                    try {
                        instance.data = new JSONObject(saved);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return instance;
        }

        public void save(JSONObject config) {
            data = config;
            PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("server_config", config.toString()).commit();
        }
    }

    /** "0" turns off opening a missing book on the web site; any other value leaves it on. */
    public static String getLinkMode() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString("link_mode", "1");
    }

    public static String getLibraryId() {
        return MyApplication.context.getString(R.string.net_library_id);
    }

    /** The folder for temporary book files; made when missing. */
    public static String getCachePath() {
        return folder(new File(MyApplication.context.getCacheDir(), "books"));
    }

    /** The folder that files shared with other apps are copied into; made when missing. */
    public static String getShareDirPath() {
        return folder(new File(MyApplication.context.getFilesDir(), "share"));
    }

    private static String folder(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
