/*
 * Focuses editText and then asks the input method manager to show the soft keyboard for it with
 * SHOW_IMPLICIT.
 */
package app.notes;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.valrovo.note.CustomEditText;

class ShowKeyboardRunnable implements Runnable {
	final CustomEditText editText;
	final Activity activity;

	ShowKeyboardRunnable(CustomEditText editText, Activity activity) {
		this.editText = editText;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Focus is requested first because showSoftInput acts on the view that has focus.
		editText.requestFocus();
		final InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
