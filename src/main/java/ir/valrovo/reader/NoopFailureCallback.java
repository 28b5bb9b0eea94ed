/*
 * Error listener for network requests that discards every failure; the activity given to the
 * constructor is not kept.
 */
package ir.valrovo.reader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class NoopFailureCallback implements Response.ErrorListener {

    NoopFailureCallback(ScrollingActivity activity) {
    }

    // Request errors are ignored.
    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
