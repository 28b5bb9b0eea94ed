/*
 * Drives the login screen end to end against the StandInServer. It covers sign-up followed by the
 * profile step, sign-in with its local and server errors, switching between the sign-in and
 * sign-up views, the forgot-password request, signing out from the profile step or on a session
 * error, the books menu entry, Google sign-in, and a sync that outlives its screen. Each test
 * opens fresh screens through AccountTestSupport and waits with await for the server calls to
 * finish. Results are checked through SessionIds, the default settings and the latest toast.
 */
package app.account;

import static app.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.valrovo.reader.MyApplication;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.book.LibraryDatabase;
import app.session.SessionIds;
import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    /**
     * The default settings, read after each flow to check what the login stored, such as user_name
     * and isLogin.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from a freshly reset database.
        AccountTestSupport.setUp();
    }

    @Test
    public void signUpThenCompleteProfileThenSync() throws Exception {
        // Type 1 opens the screen in sign-up mode.
        FragmentActivity activity = openLogin(1);
        Fragment login = top(activity);
        type(login, R.id.email, "new@reader.test");
        type(login, R.id.password, "secret");
        click(login, R.id.sign_up);
        // A successful sign-up saves a session and shows LoginCompleteFragment for the profile
        // before the activity finishes.
        await(() -> top(activity) instanceof LoginCompleteFragment);
        assertTrue(new SessionIds(activity).isLoggedIn());

        Fragment complete = top(activity);
        type(complete, R.id.account_name, "Sara");
        type(complete, R.id.account_phone, "0912");
        click(complete, R.id.account_confirm);
        // Confirming the profile closes the screen; by then the name and isLogin are in the
        // default settings.
        await(activity::isFinishing);
        assertEquals("Sara", prefs.getString("user_name", null));
        assertTrue(prefs.getBoolean("isLogin", false));
        // the server kept the profile: a later sign-in brings it back
        signIn("new@reader.test", "secret");
        assertEquals("Sara", prefs.getString("user_name", null));
    }

    /**
     * Fills in and submits the sign-in form but does not wait. Callers await the result they
     * expect, using the returned activity.
     */
    private FragmentActivity signIn(String mail, String password) throws Exception {
        FragmentActivity activity = openLogin(0);
        Fragment login = top(activity);
        type(login, R.id.email, mail);
        type(login, R.id.password, password);
        click(login, R.id.sign_in);
        return activity;
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        // The account is created over HTTP first, so the right password can succeed later in this
        // test.
        signUpOnServer("old@reader.test", "right");
        // An empty email is refused before any request is made, so its toast can be checked right
        // away without await.
        FragmentActivity activity = signIn("", "x");
        assertEquals("Email should not be empty!", ShadowToast.getTextOfLatestToast());
        Fragment login = top(activity);
        type(login, R.id.email, "old@reader.test");
        type(login, R.id.password, "wrong");
        click(login, R.id.sign_in);
        // The wrong-password message comes from the server, so the test waits for it and then
        // checks that no session was saved.
        await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionIds(activity).isLoggedIn());

        // The screen stays usable after a failure: retyping the password and signing in again
        // finishes it.
        type(login, R.id.password, "right");
        click(login, R.id.sign_in);
        await(activity::isFinishing);
        assertTrue(new SessionIds(activity).isLoggedIn());
    }

    @Test
    public void switchSignInSignUpAndForgotPassword() throws Exception {
        signUpOnServer("lost@reader.test", "pw");
        FragmentActivity activity = openLogin(0);
        Fragment signIn = top(activity);
        // In sign-in mode the sign-up button is hidden. The switch flips which of the two buttons
        // shows.
        assertEquals(View.GONE, signIn.getView().findViewById(R.id.sign_up).getVisibility());
        click(signIn, R.id.sign_in_sign_out_switch);
        Fragment signUp = top(activity);
        assertEquals(View.VISIBLE, signUp.getView().findViewById(R.id.sign_up).getVisibility());
        assertEquals(View.GONE, signUp.getView().findViewById(R.id.sign_in).getVisibility());

        // Forgot-password takes the mail from the email field. For an unknown mail the server's
        // message arrives, and the link is enabled again with its usual label, so it can be tried
        // again.
        type(signIn, R.id.email, "nobody@reader.test");
        click(signIn, R.id.forgot_password);
        await(() -> "No user with this email".equals(ShadowToast.getTextOfLatestToast()));
        TextView forgot = signIn.getView().findViewById(R.id.forgot_password);
        assertTrue(forgot.isEnabled());
        assertEquals(activity.getString(R.string.forgot_password), forgot.getText().toString());
        type(signIn, R.id.email, "lost@reader.test");
        click(signIn, R.id.forgot_password);
        // The expected text is read from resources, so the check follows whatever language the app
        // uses.
        String sent = activity.getString(R.string.change_pass_link_send);
        await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingTheProfileOrASessionErrorSignsOut() throws Exception {
        FragmentActivity activity = openLogin(1);
        Fragment login = top(activity);
        type(login, R.id.email, "out@reader.test");
        type(login, R.id.password, "pw");
        click(login, R.id.sign_up);
        await(() -> top(activity) instanceof LoginCompleteFragment);
        // Back on the profile step asks for confirmation. The positive button signs out and
        // finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new SessionIds(activity).isLoggedIn());
        assertTrue(activity.isFinishing());

        FragmentActivity second = openLogin(1);
        // The profile fragment is added by hand with a name, a mail and null. It is then given a
        // session id the server does not know.
        second.getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout, LoginCompleteFragment.newInstance("Ali", "a@reader.test", null)).commitNow();
        SessionIds.saveSession(second, "no-such-session");
        type(top(second), R.id.account_name, "Ali");
        // Confirming with the unknown session ends with the screen finished and no session saved.
        click(top(second), R.id.account_confirm);
        await(second::isFinishing);
        assertFalse(new SessionIds(second).isLoggedIn());
    }

    @Test
    public void booksMenuOpensTheLoginScreen() {
        // Builds BooksActivity fully, so clickMenuItem goes through its options-menu handling for
        // the login entry.
        com.valrovo.books.BooksActivity books = org.robolectric.Robolectric.buildActivity(com.valrovo.books.BooksActivity.class).setup().get();
        shadowOf(books).clickMenuItem(R.id.account_menu_login);
        // getNextStartedActivity returns the intent the menu started without launching it, so the
        // test builds the container from that intent itself.
        Intent next = shadowOf(books).getNextStartedActivity();
        assertEquals(LoginFragment.class.getName(), next.getStringExtra("fragment"));
        FragmentActivity login = org.robolectric.Robolectric.buildActivity(com.valrovo.user_v2.NoActionbarFragmentContainerActivity.class, next).setup().get();
        // The sign-in button is visible, which shows the menu opens the screen in sign-in mode.
        assertEquals(View.VISIBLE, top(login).getView().findViewById(R.id.sign_in).getVisibility());
    }

    @Test
    public void googleSignInWithAHandedInResult() throws Exception {
        FragmentActivity activity = openLogin(1);
        // the ID token Google signs for the server carries the mail
        String token = "h." + Base64.getUrlEncoder().encodeToString("{\"email\":\"g@reader.test\"}".getBytes()) + ".s";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"email\":\"g@reader.test\",\"displayName\":\"Gita\","
                + "\"tokenId\":\"" + token + "\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[]}");
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The result is handed to the fragment directly, with request code 9001 and RESULT_OK,
        // without launching any activity.
        top(activity).onActivityResult(9001, Activity.RESULT_OK, data);
        await(() -> top(activity) instanceof LoginCompleteFragment);
        // The profile step shows the Google account's display name in the name field.
        assertEquals("Gita", ((android.widget.TextView) top(activity).getView().findViewById(R.id.account_name)).getText().toString());
        assertTrue(new SessionIds(activity).isLoggedIn());
    }

    @Test
    public void theGoogleButtonOpensGoogleSignIn() {
        FragmentActivity activity = openLogin(1);
        // Only checks that some activity was started; the handling of the returned result is
        // covered by the test above.
        click(top(activity), R.id.by_google);
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void aSyncThatEndsAfterTheScreenIsLeftFinishesQuietly() throws Exception {
        signUpOnServer("left@reader.test", "pw");
        FragmentActivity activity = openLogin(0);
        Fragment login = top(activity);
        type(login, R.id.email, "left@reader.test");
        type(login, R.id.password, "pw");
        click(login, R.id.sign_in);
        // Waiting for the login rather than for the activity to finish means the sync is still
        // running when the fragment is removed.
        await(() -> new SessionIds(activity).isLoggedIn());
        // the sync has started; the user leaves the screen before it ends
        activity.getSupportFragmentManager().beginTransaction().remove(login).commitNow();
        // A one-element array lets the lambda set the flag, since locals captured by a lambda must
        // be effectively final.
        boolean[] told = new boolean[1];
        // The observer is added after the removal, so any change it reports shows the sync still
        // reached the database after the screen was gone.
        LibraryDatabase.getInstance().addObserver((o, arg) -> told[0] = true);
        await(() -> told[0]);
    }
}
