package app.notes;

import android.widget.Toast;

import app.json.JsonObject;
import app.network.Callbacks;

class SendSuccessCallback implements Callbacks.ErrorListener {
	final FloatOptionMenu owner;

	SendSuccessCallback(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(Object result) {
		final JsonObject response = (JsonObject) result;
		Toast.makeText(owner.readerActivity, "متن اصلاح شده با موفقیت ارسال شد. از همکاری شما سپاسگزاریم.", Toast.LENGTH_SHORT).show();
	}
}
