/*
 * Handles a tap in the notes picker list. The tapped adapter item goes to
 * FloatOptionMenu.onNoteDialogChoice with false, and the dialog is dismissed afterwards.
 */
package app.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class NoteItemClickListener implements AdapterView.OnItemClickListener {
	final FloatOptionMenu.NoteListAdapter parent;
	final int position;
	final SharedPreferences preferences;
	final Activity activity;
	final String text;
	final AlertDialog dialog;
	final boolean[] checked;
	final Runnable onDone;
	final Runnable afterAction;

	NoteItemClickListener(FloatOptionMenu.NoteListAdapter parent, int position, SharedPreferences preferences, Activity activity, String text, AlertDialog dialog, boolean[] checked, Runnable onDone, Runnable afterAction) {
		this.parent = parent;
		this.position = position;
		this.preferences = preferences;
		this.activity = activity;
		this.text = text;
		this.dialog = dialog;
		this.checked = checked;
		this.onDone = onDone;
		this.afterAction = afterAction;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
		// position is the value stored at construction, not the tapped row pos; only pos selects
		// the item.
		FloatOptionMenu.onNoteDialogChoice(parent.getItem(pos), position, preferences, activity, text, dialog, false, checked, onDone, afterAction);
        // Dismissal comes after the choice call, so onNoteDialogChoice runs while the dialog is
        // still open.
        dialog.dismiss();
	}
}
