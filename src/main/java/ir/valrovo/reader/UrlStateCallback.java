/*
 * Handles a JSON reply that has a state and a url. State 2 opens the url in an external viewer
 * unless embedded is set, state 1 stores the url as the activity's bookLink and calls
 * ScrollingActivity.startOrOpenBook, and any other state does nothing.
 */
package ir.valrovo.reader;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class UrlStateCallback implements Response.Listener<JSONObject> {

    final ScrollingActivity activity;
    final boolean embedded;

    @Override
    public void onResponse(JSONObject response) {
        JSONObject urlStateResp = response;
        // A missing or mistyped field raises JSONException, which is only printed, so that reply
        // has no effect.
        try {
            int state = urlStateResp.getInt("state");
            if (state == 2 && !embedded) {
                String url = urlStateResp.getString("url");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            }
            if (state == 1) {
                String httpUrl = urlStateResp.getString("url");
                activity.bookLink = httpUrl;
                ScrollingActivity.startOrOpenBook(activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    UrlStateCallback(ScrollingActivity activity, boolean embedded) {
        this.activity = activity;
        this.embedded = embedded;
    }
}
