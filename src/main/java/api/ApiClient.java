package api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.reader.MyApplication;

import org.json.JSONObject;

import app.account.ServerConfig;
import app.network.DataManager;
import settings.Settings;

/**
 * Requests to the app's server that are not tied to one screen.
 */
public class ApiClient {

    public static class ConfigClient {
        private static ConfigClient instance;

        public static synchronized ConfigClient getInstance() {
            if (instance == null) {
                instance = new ConfigClient();
            }
            return instance;
        }

        /**
         * GETs the server config; the answer is kept in Settings.ConfigHolder before the
         * listener sees it.
         */
        public void fetchConfig(final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            String url = ServerConfig.baseUrl() + "/api/config";
            DataManager.getInstance(MyApplication.context).addRequest(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Settings.ConfigHolder.get().save(response);
                    listener.onResponse(response);
                }
            }, errorListener));
        }
    }
}
