package app.account;

import android.app.Activity;
import android.view.Menu;
import android.widget.Toast;


import app.reader.ui.ActionHandler;
import app.session.SessionIds;
import app.sync.SyncManager;

import ir.valrovo.reader.R;

/**
 * The shelf menu's account items: sign in (the login screen), sign out, and a full sync.
 */
public class AccountMenu {

    public static void addItems(Menu menu) {
        menu.add(Menu.NONE, R.id.account_menu_login, Menu.NONE, R.string.account_menu_login);
        menu.add(Menu.NONE, R.id.account_menu_sync, Menu.NONE, R.string.account_menu_sync);
        menu.add(Menu.NONE, R.id.account_menu_sign_out, Menu.NONE, R.string.account_menu_sign_out);
    }

    /** Runs the item's job; false when the item is not one of these. */
    public static boolean onItem(Activity activity, int id) {
        if (id == R.id.account_menu_login) {
            new ActionHandler(activity).invoke(null);
        } else if (id == R.id.account_menu_sync) {
            SyncManager.getInstance().syncAll();
            Toast.makeText(activity, R.string.synchronizing, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.account_menu_sign_out) {
            new SessionIds(activity).signOut();
            Toast.makeText(activity, R.string.account_signed_out, Toast.LENGTH_SHORT).show();
        } else {
            return false;
        }
        return true;
    }
}
