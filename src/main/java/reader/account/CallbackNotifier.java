/*
 * A Runnable that, when a handler runs it, delivers a server JSON response to a UserAccount
 * callback with status 5.
 */
package reader.account;

import org.json.JSONObject;

class CallbackNotifier implements Runnable {
    final UserAccount.Callback callback;
    final JSONObject response;

    @Override
    public void run() {
        final JSONObject r = response;
        callback.onResult(5, r);
    }

    CallbackNotifier(UserAccount.Callback callback, JSONObject response) {
        this.callback = callback;
        this.response = response;
    }
}
