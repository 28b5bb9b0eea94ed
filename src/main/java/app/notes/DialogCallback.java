package app.notes;

import android.app.Activity;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function2;

/**
 * Packs the arguments of FloatOptionMenu.addNoteFromText into a two-argument callback. invoke
 * supplies the dialog and the entered text, and anything other than a MaterialDialog and a
 * CharSequence throws ClassCastException.
 */
public final class DialogCallback implements Function2 {
	public final int labelId;
	public final String text;
	public final String hint;
	public final Activity activity;
	public final boolean flag;
	public final Runnable onDone;
	public final SharedPreferences preferences;
	public final Runnable onCancel;

	public DialogCallback(int labelId, String text, String hint, Activity activity, boolean flag, Runnable onDone, SharedPreferences preferences, Runnable onCancel) {
		this.labelId = labelId;
		this.text = text;
		this.hint = hint;
		this.activity = activity;
		this.flag = flag;
		this.onDone = onDone;
		this.preferences = preferences;
		this.onCancel = onCancel;
	}

	@Override
	public final Object invoke(Object dialog, Object input) {
		FloatOptionMenu.addNoteFromText(labelId, text, hint, activity, flag, onDone, preferences, onCancel, (MaterialDialog) dialog, (CharSequence) input);
		return null;
	}
}
