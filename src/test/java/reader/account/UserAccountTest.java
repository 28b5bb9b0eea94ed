package reader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.valrovo.reader.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /** Sends one portal call and waits for its answer on the main looper. */
    static JSONObject call(java.util.function.Consumer<UserAccount.Callback> send, int status) throws Exception {
        // Collects the answer, since the callback runs later on the main looper.
        List<JSONObject> got = new ArrayList<>();
        send.accept((s, response) -> {
            // The status is asserted inside the callback, so a wrong status fails when the answer
            // arrives.
            assertEquals(status, s);
            got.add(response);
        });
        // At most 1000 rounds of 10 ms, about ten seconds. If no answer comes, get(0) throws.
        for (int i = 0; got.isEmpty() && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got.get(0);
    }

    @Test
    public void registerKeepsSessionAndPurchasesAndBillingStaysUnpaid() throws Exception {
        StandInServer server = StandInServer.startOnFreePort();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", server.baseUrl()).commit();
        UserAccount account = UserAccount.getInstance(MyApplication.context);
        JSONObject login = call(cb -> {
            try {
                account.register("a@b.cd", "pw", "dev", "Ana", cb);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5);
        // Adds a purchase list holding "7" to the login answer before saving it.
        login.put("purchase", new org.json.JSONArray().put("7"));
        account.saveLogin(login);
        account.purchases = null;
        // Clears the in-memory fields, so restoreSession must rebuild them from the saved login.
        account.email = null;
        assertTrue(account.restoreSession());
        assertEquals(Collections.singletonList("7"), account.purchases);

        assertEquals(0, call(account::checkCredit, 5).getInt("credit"));
        // Billing stays unpaid: the buy answer carries paid false.
        assertFalse(call(cb -> account.buyBook("7", cb), 5).getBoolean("paid"));
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        account.showEditInfoDialog(activity);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(ir.valrovo.reader.R.id.editText1)).setText("Neda");
        // This button confirms the edit dialog, which sends the new name.
        dialog.findViewById(ir.valrovo.reader.R.id.reader_font_size_plus).performClick();
        // Polls until the name change has come back through the main looper.
        for (int i = 0; !"Neda".equals(account.userName) && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Neda", account.userName);
        server.stop();
    }
}
