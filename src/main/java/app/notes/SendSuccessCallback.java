package app.notes;

import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONObject;

class SendSuccessCallback implements Response.Listener {
	final FloatOptionMenu owner;

	SendSuccessCallback(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(Object result) {
		final JSONObject response = (JSONObject) result;
		Toast.makeText(owner.readerActivity, "متن اصلاح شده با موفقیت ارسال شد. از همکاری شما سپاسگزاریم.", Toast.LENGTH_SHORT).show();
	}
}
