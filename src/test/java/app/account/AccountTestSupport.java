/*
 * Helpers shared by the account tests. setUp starts one StandInServer on a free port the first
 * time it runs and resets the database against it on every call; the other helpers build their
 * URLs from that server's baseUrl. The login screen is driven through Robolectric: openLogin
 * builds the container activity, top finds the fragment in R.id.frameLayout, type and click work
 * its views, and await runs the main looper until a condition holds. signUpOnServer and post call
 * the server over HTTP directly. switchDevice swaps the database file, the settings and ANDROID_ID
 * so that one test can act as two devices.
 */
package app.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrovo.reader.MyApplication;
import com.valrovo.user_v2.NoActionbarFragmentContainerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.book.DbTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;
import standin.StandInServer;

/** One stand-in server per test class; the login screen as BooksActivity's menu opens it. */
public class AccountTestSupport {
    /**
     * Static and started only while null, so repeated setUp calls reuse the same server.
     */
    public static StandInServer server;

    public static void setUp() throws Exception {
        if (server == null) {
            server = StandInServer.startOnFreePort();
        }
        // The reset runs on every call, even when the server was already running, and is given the
        // server.
        DbTestSupport.reset(server);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls done for up to 20000 ms. On timeout the failure message includes the latest toast
        // text, so a failed wait shows what the screen last reported.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            // Each pass runs the tasks queued on the main looper, so posted UI work and results
            // posted from background threads get handled. The short sleep gives those threads time
            // to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Puts this device away (database file and settings) and makes the other one current. */
    public static Map<String, ?> switchDevice(String androidId, File saveAs, File restore, Map<String, ?> restorePrefs) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);
        File dbFile = MyApplication.context.getDatabasePath("zohoorlibrary");
        // The database is closed before its file is renamed, so no open connection is left on the
        // moved file.
        LibraryDatabase.getInstance().close();
        // getAll is read before the clear below, so the returned map holds this device's settings
        // for a later switch back.
        Map<String, ?> saved = prefs.getAll();
        // The current file moves to saveAs. When restore is given, that earlier saved file takes
        // its place; otherwise nothing is left at dbFile before the reset.
        dbFile.renameTo(saveAs);
        if (restore != null) {
            restore.renameTo(dbFile);
        }
        DbTestSupport.reset();
        // The clear also removes api_base_url, so it is set again to the server's address for the
        // new device.
        SharedPreferences.Editor e = prefs.edit().clear().putString("api_base_url", server.baseUrl());
        if (restorePrefs != null) {
            for (Map.Entry<String, ?> p : restorePrefs.entrySet()) {
                // Only Integer and String entries are restored; entries of any other type are
                // skipped.
                if (p.getValue() instanceof Integer) e.putInt(p.getKey(), (Integer) p.getValue());
                else if (p.getValue() instanceof String) e.putString(p.getKey(), (String) p.getValue());
            }
        }
        e.commit();
        // ANDROID_ID is set to the given id, so anything that reads Settings.Secure afterwards
        // sees the new device's id.
        Settings.Secure.putString(MyApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Returns the settings saved before the clear. Passing them back as restorePrefs, with the
        // saveAs file as restore, switches back to this device.
        return saved;
    }

    /** Opens the login screen of the given type (0 sign-in, 1 sign-up). */
    public static FragmentActivity openLogin(int type) {
        Intent intent = new Intent(MyApplication.context, NoActionbarFragmentContainerActivity.class)
                .putExtra("fragment", LoginFragment.class.getName()).putExtra("type", type);
        // The fragment class name and the type travel as extras. setup() takes the activity to the
        // resumed state, so the fragment's view exists when this returns.
        return Robolectric.buildActivity(NoActionbarFragmentContainerActivity.class, intent).setup().get();
    }

    public static Fragment top(FragmentActivity activity) {
        Fragment top = null;
        // The last fragment listed in R.id.frameLayout wins, so after a screen change the newest
        // one is returned. Returns null when no fragment sits there.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == ir.valrovo.reader.R.id.frameLayout) {
                top = f;
            }
        }
        return top;
    }

    public static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    public static void click(Fragment f, int id) {
        // performClick runs the listener at once. idle then runs whatever it posted to the main
        // looper; work on other threads still needs await.
        f.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes an account on the stand-in, as another device's sign-up would. */
    public static void signUpOnServer(String mail, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/Register/SignUp").openConnection();
        // setDoOutput makes HttpURLConnection send the JSON body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("mail", mail).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        // The response code is read only so the request is actually sent; its value and body are
        // ignored.
        c.getResponseCode();
        c.disconnect();
    }

    /** Posts a JSON body to the stand-in, as another device would, and returns its answer. */
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so a failing post fails the test
        // instead of returning a body.
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Signs in through the login screen and waits for its full sync to finish. */
    public static void signInAndSync(String mail, String password) throws Exception {
        FragmentActivity activity = openLogin(0);
        Fragment login = top(activity);
        type(login, R.id.email, mail);
        type(login, R.id.password, password);
        click(login, R.id.sign_in);
        // Returns only once the login screen has finished itself; a sign-in that fails times out
        // and reports the last toast.
        await(activity::isFinishing);
    }
}
