/*
 * Filters the notes picker list as the user types. Each text change schedules a search on the
 * DelayedRunner. The search finds labels whose name contains the normalized text, and notes from
 * Note.getNotesFilterCursor. It turns both into ListItem entries, sorts them by kind and replaces
 * the contents of the owner adapter, while short input restores the full items list instead.
 * checked is a one-element array shared with the caller, and its first slot is set to true after
 * every completed search.
 */
package app.notes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.ui.DelayedRunner;

import com.valrovo.note.Label;
import com.valrovo.note.Note;

import java.util.ArrayList;
import java.util.Collections;

class FilterTextWatcher implements TextWatcher {
	final FloatOptionMenu.NoteListAdapter owner;
	final ArrayList items;
	final Activity activity;
	DelayedRunner debounce;
	final boolean[] checked;

	FilterTextWatcher(FloatOptionMenu.NoteListAdapter owner, ArrayList items, Activity activity, boolean[] checked) {
		this.owner = owner;
		this.items = items;
		this.activity = activity;
		this.checked = checked;
		// The runner is built with 400, and every onTextChanged call passes it a new Runnable.
		this.debounce = new DelayedRunner(400l);
	}

	@Override
	public void afterTextChanged(Editable editable) {}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

	@Override
	public void onTextChanged(final CharSequence text, int start, int before, int count) {

		this.debounce.schedule(new Runnable() {
				@Override
				public void run() {
					// Two characters or fewer count as no filter: "ab" shows all items again,
					// while "abc" runs the search.
					if (TextUtils.isEmpty(text) || text.length() <= 2) {
						FilterTextWatcher.this.owner.clear();
						FilterTextWatcher.this.owner.addAll(FilterTextWatcher.this.items);
						FilterTextWatcher.this.owner.notifyDataSetChanged();
						return;
					}

					final String query = text.toString();
					final String normalized = TextNormalizer.keepValidChars(TextNormalizer.normalizeArabicLetters(query));
					final ArrayList<FloatOptionMenu.ListItem> entries = new ArrayList<FloatOptionMenu.ListItem>();
					long startTime = System.nanoTime();
					final LibraryDatabase ld = LibraryDatabase.getInstance();
					final SQLiteDatabase database = ld.getDatabase();

					String noteQuery = normalized.toString();

					Activity act = FilterTextWatcher.this.activity;
					// If normalization leaves nothing, the label pattern becomes "%%", which
					// matches every label with a non-null name.
					if(TextUtils.isEmpty(noteQuery)) {
						noteQuery = "";
					}

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act);

					String note_filter_order_type = sharedPreferences.getString("note_filter_order_type", "by_user");

					// When the query is empty, the stored order type picks the label order.
					// by_download gives _id DESC and by_read_time gives last_selected_date DESC,
					// while by_user or any unknown value gives _order DESC.
					String order = "_order DESC";
					if("by_download".equals(note_filter_order_type)) {
						order = "_id DESC";
					} else if("by_user".equals(note_filter_order_type)) {
						order = "_order DESC";
					} else if("by_read_time".equals(note_filter_order_type)) {
						order = "last_selected_date DESC";
					}

					// Column 6 is the count of notes_labels rows for the label, and column 7 is
					// its parent path. With parent B whose parent is A the path reads "A / B",
					// with only parent B it reads "B", and with no parent it is empty. A non-empty
					// query always sorts by last_selected_date ascending.
					String queryHashLabelTable = "select l1.*, " + "(select count(*) from notes_labels where label_id = l1._id)," + " ifnull( l3.name || ' / ', '') || ifnull( l2.name, '')" + "   from labels l1 " + "left join labels l2  on l1.parent_id = l2._id " + " left join labels l3  on l2.parent_id = l3._id " + " where LOWER(l1.name) like ?" + " order by l1." + (TextUtils.isEmpty(noteQuery) ? order : "last_selected_date");
					Cursor cursor = database.rawQuery(queryHashLabelTable, new String[] { "%" + noteQuery.toLowerCase() + "%" });
					ArrayList<Label> items = new ArrayList<Label>();
					if (cursor.moveToFirst()) {
						do {
							Label item = new Label(cursor);
							item.count = cursor.getInt(6);
							item.path = cursor.getString(7);
							items.add(item);

						} while (cursor.moveToNext());
					}

					cursor.close();
					System.out.println("### [LabelEntry] get records. size = " + items.size());
					// Lists.transform returns a lazy view, so LabelEntryMapper turns each Label
					// into a kind 1 entry only as the loop below copies it.
					Iterable data = com.google.common.collect.Lists.transform(items, new LabelEntryMapper(FilterTextWatcher.this));

					for (Object item : data) {
						entries.add((FloatOptionMenu.ListItem) item);
					}

					Cursor cur = Note.getNotesFilterCursor(FilterTextWatcher.this.activity, normalized);
					long timer = System.nanoTime() - startTime;

					System.out.println("### [Note-Search] getNotesFilterCursor timer = " + timer / 1000000l);

					if (cur.moveToFirst()) {
						do {
							final int id = cur.getInt(0);
							String title = cur.getString(3);
							String content = cur.getString(4);
							String label = cur.getString(6);
							int user = cur.getInt(5);

							// A non-empty title is joined before the content with an HTML line
							// break.
							if (!TextUtils.isEmpty(title)) {
								content = title + "<br/>" + content;
							}

							// Notes with user == 1 become kind 0, and all other notes become kind
							// 4.
							FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem(id, user == 1 ? 0 : 4, content);
							entry.label = label;
							entries.add(entry);
						} while (cur.moveToNext());
					}

					cur.close();
					timer = System.nanoTime() - startTime;
					System.out.println("### [Note-Search] getNotesFilterCursor tolist timer = " + timer / 1000000l);

					// After sorting, kind 4 notes come first, then labels, then kind 0 notes.
					// Collections.sort is stable, so each group keeps its query order.
					Collections.sort(entries, new EntryRankComparator(FilterTextWatcher.this));
					FilterTextWatcher.this.owner.clear();
					FilterTextWatcher.this.owner.addAll(entries);
					FilterTextWatcher.this.owner.notifyDataSetChanged();
					FilterTextWatcher.this.checked[0] = true;
				}
			});
	}
}
