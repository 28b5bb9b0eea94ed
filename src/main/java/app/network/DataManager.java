/*
 * Handles network access for the app. A lazily created singleton owns a Volley request queue that
 * has a disk cache and a fixed retry policy. A second queue is used after installing a trust
 * manager that delegates to the platform's own. fetchBookList gets the server configuration from
 * default SharedPreferences when it is saved, and otherwise from ApiClient's config client, which
 * it then stores. Either way it pushes the result to an Rx subscriber wrapped in ConfigCallback,
 * and observeConfig exposes this as an Observable. Error responses are parsed into
 * ServerException, where type 1 clears the stored session ids.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.valrovo.reader.MyApplication;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import api.ApiClient;
import app.session.SessionIds;
import org.json.JSONObject;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class DataManager {
    /**
     * Set once by the constructor on the first getInstance call, then read by every preference
     * lookup and queue construction.
     */
    private static Context context;
    private static DataManager instance;
    private RequestQueue requestQueue;
    private RequestQueue fallbackQueue;

    /**
     * Configuration handed to subscribers; only getSavedConfig fills the flat image fields, so
     * objects built in fetchBookList leave them null.
     */
    public static class ConfigData {
        public String flatImage;
        public String flatImageSmall;
        public String baseUrl;
        public String baseFileUrl;

        public ConfigData(String baseUrl, String baseFileUrl, String zipFileUrl) {
            this.baseUrl = baseUrl;
            this.baseFileUrl = baseFileUrl;
        }
    }

    /**
     * Has no methods, and fetchBookList casts every target to ConfigCallback, so passing any other
     * implementation throws ClassCastException.
     */
    public interface ConfigTarget {
    }

    public static class ServerException {
        private String data;
        private String exceptionMessage;
        private String message;
        private String stack;
        private int type;

        /**
         * The cause must be a VolleyError, or the cast throws ClassCastException before any
         * parsing.
         */
        public ServerException(Throwable throwable) {
            parseBody((VolleyError) throwable.getCause());
        }

        public ServerException(VolleyError networkError) {
            parseBody(networkError);
        }

        /**
         * Reads data, message, type, stack and exceptionMessage in that order and stops at the
         * first failure, keeping what was already set. For example, a body with message and type
         * but no stack leaves stack and exceptionMessage null. A null networkResponse leaves
         * everything unset, with type 0.
         */
        private void parseBody(VolleyError networkError) {
            try {
                this.data = new String(networkError.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(this.data);
                this.message = jsonObject.getString("message");
                this.type = jsonObject.getInt("type");
                this.stack = jsonObject.getString("stack");
                this.exceptionMessage = jsonObject.getString("exceptionMessage");
            } catch (Exception unused) {
            }
            // These log lines run whether or not parsing succeeded, so missing fields print as
            // null and type prints as 0.
            System.out.println(String.format("### [LohedanaException] type = %s message = %s exceptionMessage = %s", new Object[]{Integer.valueOf(this.type), this.message, this.exceptionMessage}));
            System.out.println(String.format("### [LohedanaException] stack= %s", new Object[]{this.stack}));
            System.out.println(String.format("### [LohedanaException] data= %s", new Object[]{this.data}));
        }

        /**
         * Returns a fixed built-in text when the server sent no message, so the result is never
         * null or empty.
         */
        public String getMessage() {
            if (TextUtils.isEmpty(this.message)) {
                return "\u0645\u0634\u06a9\u0644!!! \u0644\u0637\u0641\u0627 \u0686\u0646\u062f \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0631 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f";
            }
            return this.message;
        }

        public int getType() {
            return this.type;
        }

        public void report() {
            System.out.println(String.format("### [ServerException] type = %s message = %s", new Object[]{Integer.valueOf(this.type), this.message}));
        }
    }

    public static class SimpleListener<T> extends Subscriber<T> {
        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(T t) {
        }
    }

    /**
     * Passes every certificate check to the platform's default X509 trust manager, which is looked
     * up once and cached in a static field.
     */
    public static class DefaultTrustManager implements X509TrustManager {
        private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[0];
        private static TrustManager[] trustManagers;
        private static X509TrustManager platformTrustManager;

        /**
         * Initializing the factory with a null KeyStore selects the system's trusted certificates,
         * and the first X509TrustManager returned is cached. Setup errors are rethrown as
         * CertificateException so the check methods report them with their declared exception
         * type. The method is synchronized so that concurrent first checks build it only once.
         */
        private static synchronized X509TrustManager platformTrustManager() throws CertificateException {
            if (platformTrustManager == null) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    for (TrustManager trustManager : factory.getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            platformTrustManager = (X509TrustManager) trustManager;
                            break;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
                if (platformTrustManager == null) {
                    throw new CertificateException("No X509TrustManager available");
                }
            }
            return platformTrustManager;
        }

        // Makes every HttpsURLConnection check host names and server certificates with the platform's defaults
        public static void installDefaultTrustManager() {
            if (trustManagers == null) {
                trustManagers = new TrustManager[]{new DefaultTrustManager()};
            }
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            // The default factory also applies to later connections made by the main queue,
            // because a HurlStack built without its own socket factory uses HttpsURLConnection's
            // default.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        /**
         * Returns an empty array instead of throwing, because this interface method declares no
         * checked exception.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return _AcceptedIssuers;
            }
        }
    }

    /**
     * Each retry adds timeout times 2.0 to the timeout. The attempts therefore wait 5000, 15000,
     * 45000 and 135000 ms, which is one try plus 3 retries.
     */
    public static DefaultRetryPolicy defaultRetryPolicy() {
        return new DefaultRetryPolicy(5000, 3, 2.0f);
    }

    /**
     * The Context passed on the first call is the one kept; arguments to later calls are ignored.
     */
    public static synchronized DataManager getInstance(Context appContext) {
        DataManager dataManager;
        synchronized (DataManager.class) {
            if (instance == null) {
                instance = new DataManager(appContext);
            }
            dataManager = instance;
        }
        return dataManager;
    }

    /**
     * Shows the message as a long toast only when showToast is true. Server error type 1 clears
     * the stored session ids before the exception is returned.
     */
    public static ServerException parseError(VolleyError networkError, boolean showToast) {
        ServerException serverException = new ServerException(networkError);
        if (showToast) {
            Toast.makeText(MyApplication.context, serverException.getMessage(), Toast.LENGTH_LONG).show();
        }
        if (serverException.getType() == 1) {
            new SessionIds(MyApplication.context).clear();
        }
        return serverException;
    }

    /**
     * The context must be stored before getRequestQueue runs, because the cache directory comes
     * from it.
     */
    private DataManager(Context appContext) {
        context = appContext;
        this.requestQueue = getRequestQueue();
        new ImageLoader(this.requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<>(100);

            public Bitmap getBitmap(String url) { return cache.get(url); }

            public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
        });
    }

    /**
     * A new policy is made per request, because DefaultRetryPolicy tracks the timeout and retry
     * count of a single request.
     */
    public void addRequest(JsonObjectRequest request) {
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
    }

    // Sends the request through a separate queue after installing the DefaultTrustManager certificate handling
    public void addRequestWithFallback(JsonObjectRequest request) {
        request.setRetryPolicy(defaultRetryPolicy());
        DefaultTrustManager.installDefaultTrustManager();
        // This queue uses Volley's default stack and cache, not the 20 MB cache of the main queue.
        if (this.fallbackQueue == null) {
            this.fallbackQueue = Volley.newRequestQueue(context);
            this.fallbackQueue.start();
        }
        this.fallbackQueue.add(request);
    }

    /**
     * A non-empty saved "baseurl" means the configuration was fetched before, so the subscriber is
     * answered from preferences at once without a network call. The target must be a
     * ConfigCallback.
     */
    public void fetchBookList(final ConfigTarget configTarget) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String baseUrl = defaultSharedPreferences.getString("baseurl", null);
        if (!TextUtils.isEmpty(baseUrl)) {
            String zipFileUrl = defaultSharedPreferences.getString("zipfileUrl", null);
            String baseFileUrl = defaultSharedPreferences.getString("basefileurl", null);
            ConfigCallback configCallback = (ConfigCallback) configTarget;
            Observer callback = configCallback.callback;
            if (callback != null) {
                callback.onNext(new ConfigData(baseUrl, baseFileUrl, zipFileUrl));
                configCallback.callback.onCompleted();
            }
        } else {
            ApiClient.ConfigClient.getInstance().fetchConfig(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // A missing or mistyped key among these four throws JSONException, which
                        // reaches the subscriber as onError before anything is saved. "version"
                        // must be an integer, though its value is not kept.
                        String zipFileUrl = jsonObject.getString("BookList_Zip");
                        String topicsUrl = jsonObject.getString("Topics_Url");
                        String downloadUrl = jsonObject.getString("Download_Url");
                        jsonObject.getInt("version");
                        // If FlatImage_1 is present, FlatImage_2 must be too, or the response
                        // fails before any value is saved.
                        if (jsonObject.has("FlatImage_1")) {
                            String flatImage = jsonObject.getString("FlatImage_1");
                            String flatImageSmall = jsonObject.getString("FlatImage_2");
                            defaultSharedPreferences.edit().putString("flatImage", flatImage).putString("flatImageSmall", flatImageSmall).commit();
                        }
                        // commit writes synchronously, so the "baseurl" key that makes later calls
                        // skip the network is stored before the subscriber is notified.
                        defaultSharedPreferences.edit().putString("baseurl", topicsUrl).putString("zipfileUrl", zipFileUrl).putString("basefileurl", downloadUrl).commit();
                        ConfigCallback configCallback = (ConfigCallback) configTarget;
                        Observer callback = configCallback.callback;
                        if (callback != null) {
                            callback.onNext(new ConfigData(topicsUrl, downloadUrl, zipFileUrl));
                            configCallback.callback.onCompleted();
                        }
                    } catch (Exception e) {
                        // This also catches exceptions thrown by the subscriber's own onNext or
                        // onCompleted, which are then passed to its onError.
                        Observer callback = ((ConfigCallback) configTarget).callback;
                        if (callback != null) {
                            callback.onError(e);
                        }
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError networkError) {
                    // Network failures are passed on as the raw VolleyError, not parsed into
                    // ServerException.
                    Observer callback = ((ConfigCallback) configTarget).callback;
                    if (callback != null) {
                        callback.onError(networkError);
                    }
                }
            });
        }
    }

    /**
     * Nothing is read or requested until subscription, and each subscription runs fetchBookList
     * afresh.
     */
    public Observable<ConfigData> observeConfig() {
        return Observable.create(new Observable.OnSubscribe<ConfigData>() {
            @Override
            public void call(Subscriber<? super ConfigData> subscriber) {
                DataManager.this.fetchBookList(new ConfigCallback(subscriber));
            }
        });
    }

    /**
     * 20971520 bytes is 20 × 1024 × 1024, a 20 MB cache under the app's cache directory. The queue
     * is started once, when it is created.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(context.getCacheDir(), 20971520);
            com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            this.requestQueue = new RequestQueue(cache, network);
            this.requestQueue.start();
        }
        return this.requestQueue;
    }

    /**
     * Returns null when no base URL has been saved yet, for example before the first successful
     * fetch. The flat image paths stay null if the server never sent FlatImage_1.
     */
    public ConfigData getSavedConfig() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String baseUrl = defaultSharedPreferences.getString("baseurl", null);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        String zipFileUrl = defaultSharedPreferences.getString("zipfileUrl", null);
        String baseFileUrl = defaultSharedPreferences.getString("basefileurl", null);
        String flatImage = defaultSharedPreferences.getString("flatImage", null);
        String flatImageSmall = defaultSharedPreferences.getString("flatImageSmall", null);
        ConfigData configData = new ConfigData(baseUrl, baseFileUrl, zipFileUrl);
        configData.flatImage = flatImage;
        configData.flatImageSmall = flatImageSmall;
        return configData;
    }
}
