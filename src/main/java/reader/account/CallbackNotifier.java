package reader.account;

import json.JsonObject;

/**
 * Always reports status 5; posted to the main handler for every received response.
 */
class CallbackNotifier implements Runnable {
    final UserAccount.Callback callback;
    final JsonObject response;

    @Override
    public void run() {
        final JsonObject r = response;
        callback.onResult(5, r);
    }

    CallbackNotifier(UserAccount.Callback callback, JsonObject response) {
        this.callback = callback;
        this.response = response;
    }
}
