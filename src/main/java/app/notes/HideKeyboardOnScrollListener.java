/*
 * Hides the soft keyboard for editText when the observed scroll position moves by more than 20
 * between two callbacks.
 */
package app.notes;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.valrovo.note.CustomEditText;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

class HideKeyboardOnScrollListener implements ObservableScrollViewCallbacks {
	final Activity activity;
	final CustomEditText editText;
	int lastScroll;

	HideKeyboardOnScrollListener(Activity activity, CustomEditText editText) {
		this.activity = activity;
		this.editText = editText;
		this.lastScroll = 0;
	}

	@Override
	public void onScrollChanged(int position, boolean pressed, boolean selected) {
		// lastScroll is updated on every call, so only single jumps count. Going from 100 to 125
		// hides the keyboard, 100 to 115 does not, and steady steps of 20 or less never do.
		if (Math.abs(position - this.lastScroll) > 20) {
			final InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		this.lastScroll = position;
	}

	@Override
	public void onDownMotionEvent() {}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState state) {}
}
