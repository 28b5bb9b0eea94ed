/*
 * Volley success listener for a send request. It shows a fixed short toast on the owner's reader
 * activity and ignores the response.
 */
package app.notes;

import android.widget.Toast;

import com.android.volley.Response;

class SendSuccessCallback implements Response.Listener {
	final FloatOptionMenu owner;

	SendSuccessCallback(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(Object result) {
		Toast.makeText(owner.readerActivity, "متن اصلاح شده با موفقیت ارسال شد. از همکاری شما سپاسگزاریم.", Toast.LENGTH_SHORT).show();
	}
}
