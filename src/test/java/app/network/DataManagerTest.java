/*
 * Tests DataManager against a local test server inside a Robolectric application. The config is
 * fetched once, stored in preferences, and read back from there when the server cannot be reached.
 * Page and thumbnail paths get numbered folders. Server errors become a ServerException and a
 * toast, and an error of type 1 also clears the saved session. Each asynchronous result is awaited
 * by idling the main looper in a polling loop until a condition holds.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.reader.MyApplication;

import app.book.DbTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.session.SessionIds;
import settings.Settings;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest extends StandInTest {

    @Before
    public void pointAtServer() throws Exception {
        // DataManager keeps the first context it is given; each test has a new application.
        DbTestSupport.reset(server);
    }

    /**
     * Polls the condition and fails after ten seconds. Each round runs the tasks queued on the
     * main looper, so work posted there can run and change the condition. Volley's response
     * delivery is one such task, and without the idling the condition would never change.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Subscribes to the config stream and waits through await until at least one value arrives.
     * The list holds every value delivered up to that point, so callers read element 0.
     */
    private List<DataManager.ConfigData> observeConfig() throws InterruptedException {
        final List<DataManager.ConfigData> got = new ArrayList<>();
        DataManager.getInstance(MyApplication.context).observeConfig().subscribe(new DataManager.SimpleListener<DataManager.ConfigData>() {
            @Override
            public void onNext(DataManager.ConfigData configData) {
                got.add(configData);
            }
        });
        await(() -> !got.isEmpty());
        return got;
    }

    @Test
    public void configIsFetchedOnceThenReadFromPrefs() throws Exception {
        String base = server.baseUrl();
        DataManager.ConfigData fetched = observeConfig().get(0);
        assertEquals(base + "/topics", fetched.baseUrl);
        assertEquals(base + "/files", fetched.baseFileUrl);
        // The getDigitalUrl entry is not a ConfigData field, so it is checked in the config JSON
        // that Settings.ConfigHolder keeps.
        assertEquals(base + "/api/getDigitalUrl", Settings.ConfigHolder.get().data.getString("getDigitalUrl"));

        DataManager.ConfigData saved = DataManager.getInstance(MyApplication.context).getSavedConfig();
        assertEquals(base + "/files/pages", saved.flatImage);
        // Thumbnails use the folder rule for pages but sit under pages_small. Page 345 lands in
        // folder 400, just as pages from 200 upward do in the folder test below.
        assertEquals(base + "/files/pages_small/400/345.jpg", PageImagePaths.buildThumbPath(saved, 345));

        // A dead server address: the second config comes from the stored prefs.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", "http://127.0.0.1:1").commit();
        // The only way to get the first server's topics URL here is from the stored preferences.
        assertEquals(base + "/topics", observeConfig().get(0).baseUrl);
    }

    @Test
    public void pageImagesSitInFoldersOf200() {
        DataManager.ConfigData config = new DataManager.ConfigData("b", "f", "z");
        config.flatImage = "http://h/p";
        // Pages 199 and 200 lie on either side of a folder boundary. The folder name comes before
        // the file name, which is the page number followed by .jpg.
        assertEquals("http://h/p/200/199.jpg", PageImagePaths.buildPagePath(config, 199));
        assertEquals("http://h/p/400/200.jpg", PageImagePaths.buildPagePath(config, 200));
        assertEquals("http://h/p/2400/2345678.jpg", PageImagePaths.buildPagePath(config, 2345678));
    }

    @Test
    public void serverErrorIsToastedAndType1ClearsTheSession() throws Exception {
        // A saved session lets the test see which errors end it: the 404 below leaves it in place,
        // and the type 1 body clears it.
        SessionIds.saveSession(MyApplication.context, "s1");
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        DataManager.getInstance(MyApplication.context).addRequest(new JsonObjectRequest(Request.Method.GET, server.baseUrl() + "/api/missing", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        error.set(volleyError);
                    }
                }));
        await(() -> error.get() != null);
        // With the flag set to true, parseError toasts the server's message. The route that is not
        // found gives type 0, which leaves the session signed in.
        DataManager.ServerException e = DataManager.parseError(error.get(), true);
        assertEquals("Not found: /api/missing", ShadowToast.getTextOfLatestToast());
        assertEquals(0, e.getType());
        assertTrue(new SessionIds(MyApplication.context).isLoggedIn());

        byte[] body = "{\"message\":\"Session expired\",\"type\":1,\"stack\":\"\",\"exceptionMessage\":\"\"}".getBytes("UTF-8");
        // A hand-built 401 response carrying a JSON body of type 1 is parsed with no network call
        // at all. That type clears the saved session, and its message is toasted.
        e = DataManager.parseError(new VolleyError(new com.android.volley.NetworkResponse(401, body, false, 0, new ArrayList<>())), true);
        assertEquals(1, e.getType());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionIds(MyApplication.context).isLoggedIn());
        assertNotNull(e.getMessage());
    }
}
