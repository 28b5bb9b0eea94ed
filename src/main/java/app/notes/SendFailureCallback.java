/*
 * Volley error listener for a send request. Any failure shows a fixed short toast on the owner's
 * reader activity, and the error itself is not read.
 */
package app.notes;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class SendFailureCallback implements Response.ErrorListener {
	final FloatOptionMenu owner;

	SendFailureCallback(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(owner.readerActivity, "اشکال در ارسال", Toast.LENGTH_SHORT).show();
	}
}
