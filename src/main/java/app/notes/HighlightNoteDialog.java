/*
 * Shows a dialog that asks for a label text for one highlight row. On dismissal it either writes
 * that text plus the current date into the row's note column, or deletes the row. The one-element
 * cancelled array decides which path runs; it starts true and is handed to the negative-button and
 * input callbacks. Either way onDone then runs, the row is marked with SyncManager and SyncTable
 * is synced.
 */
package app.notes;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.EditText;

import app.book.LibraryDatabase;
import app.dialog.DialogUtils;
import app.notelist.CheckedFlagClearer;
import app.notelist.NoteActionConsumer;
import app.reader.ui.DateFields;
import app.sync.SyncManager;
import app.sync.SyncTable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import ir.valrovo.reader.R;

import java.util.Date;

public class HighlightNoteDialog {

	public static void showNoteDialog(final Activity act, final long highlightId, final Runnable onDone) {
		final boolean[] cancelled = new boolean[] { true };

		MaterialDialog noteDialog = new MaterialDialog(act, ModalDialog.INSTANCE);
		noteDialog.title(R.string.set_label, null);
		noteDialog.negativeButton(android.R.string.cancel, null, new CheckedFlagClearer(cancelled, 1));

		// In the material-dialogs input call, 300 is the maximum length and true makes the
		// callback wait for the positive button.
		DialogInputExtKt.input(noteDialog, null, R.string.set_label, null, null, 1, 300, true, false, new NoteActionConsumer(cancelled, 1));
		final EditText input = DialogInputExtKt.getInputField(noteDialog);

		noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if (cancelled[0]) {
					String result = input.getText().toString();

					// Empty input leaves the note as the date alone. Otherwise " - " separates the
					// text from the date, for example "x - " followed by the date.
					if (TextUtils.isEmpty(result)) {
						result = "";
					}

					if (!TextUtils.isEmpty(result)) {
						result += " - ";
					}

					final Date date = new Date();
					final DateFields df = new DateFields(date);

					// The date text is year % 100, month and day joined by "/", and it is passed
					// through DialogUtils.formatDigits before being appended.
					String output = DialogUtils.formatDigits(new StringBuilder().append(df.year % 100).append("/").append(df.month).append("/").append(df.day).toString());

					result += output;

					LibraryDatabase ld = LibraryDatabase.getInstanceWithContext(act);
					SQLiteDatabase database = ld.getDatabase();
					database.execSQL("update highlight set note = ? where _id = ?", new String[] { result, highlightId + "" });

					if (onDone != null) {
						onDone.run();
					}

					SyncManager.markPending(act, 0, (int) highlightId);
				} else {
					LibraryDatabase ld = LibraryDatabase.getInstanceWithContext(act);
					SQLiteDatabase database = ld.getDatabase();
					database.execSQL("delete from  highlight where _id = ?", new String[] { highlightId + "" });

					if (onDone != null) {
						onDone.run();
					}

					SyncManager.markDirty(act, 0, (int) highlightId);
				}

				SyncManager.getInstance().syncClass(SyncTable.class.getName());
			}
		});

		noteDialog.show();
	}
}
