/*
 * Handles a long press in the notes picker list. It passes the pressed item to
 * FloatOptionMenu.onNoteDialogChoice with true, leaves the dialog open, and shows a toast for a
 * kind 0 item.
 */
package app.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import ir.valrovo.reader.R;

class NoteLongClickListener implements AdapterView.OnItemLongClickListener {
	final FloatOptionMenu.NoteListAdapter parent;
	final int position;
	final SharedPreferences preferences;
	final Activity activity;
	final String text;
	final AlertDialog dialog;
	final boolean[] checked;
	final Runnable onDone;

	NoteLongClickListener(FloatOptionMenu.NoteListAdapter parent, int position, SharedPreferences preferences, Activity activity, String text, AlertDialog dialog, boolean[] checked, Runnable onDone) {
		this.parent = parent;
		this.position = position;
		this.preferences = preferences;
		this.activity = activity;
		this.text = text;
		this.dialog = dialog;
		this.checked = checked;
		this.onDone = onDone;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int pos, long id) {
		// null takes the slot that NoteItemClickListener fills with its onDone, and this class's
		// onDone goes in the last slot.
		FloatOptionMenu.onNoteDialogChoice(parent.getItem(pos), position, preferences, activity, text, dialog, true, checked, null, onDone);

		if (((FloatOptionMenu.ListItem) parent.getItem(pos)).kind == 0) {
			Toast.makeText(activity, R.string.text_is_added_to_note, Toast.LENGTH_SHORT).show();
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

}
