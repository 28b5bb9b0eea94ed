package app.notes;

import android.widget.Toast;

import app.network.Callbacks;
import app.network.NetworkError;

class SendFailureCallback implements Callbacks.Listener {
	final FloatOptionMenu owner;

	SendFailureCallback(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public void onError(NetworkError error) {
		Toast.makeText(owner.readerActivity, "اشکال در ارسال", Toast.LENGTH_SHORT).show();
	}
}
