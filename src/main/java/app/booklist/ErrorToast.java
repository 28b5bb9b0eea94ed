/*
 * Volley error listener that ignores the error's details and shows the generic server connection
 * error as a long toast in the given activity.
 */
package app.booklist;

import android.app.Activity;
import android.widget.Toast;

import ir.valrovo.reader.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ErrorToast implements Response.ErrorListener {

    final Activity activity;

    ErrorToast(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Toast.makeText(activity, R.string.server_connection_error, Toast.LENGTH_LONG).show();
    }
}
