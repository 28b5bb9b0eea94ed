/*
 * Shows the user's labels followed by their notes in one GridView backed by a single string
 * adapter, and swaps that list for a rich-text editor when a note is opened. The labels and notes
 * fields mirror the adapter's rows: positions below labels.size() are labels, and the rest index
 * notes after subtracting that count. The fields current and modified carry the open note and
 * whether it changed. Every call to refresh clears current and hides the editor panel, and the
 * back key, the save question and the change receiver all rely on that. Writes go straight to the
 * notes table, and each written row is queued for sync.
 */
package com.valrovo.note;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import java.util.ArrayList;

import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.booklist.ActionDispatcher;
import app.booklist.BookListOptionsDialog;
import app.notelist.NoteActionConsumer;
import app.notelist.NoteActionListener;
import app.notes.FloatOptionMenu;
import app.sync.SyncManager;
import app.sync.SyncTable;
import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;

/**
 * The user's own labels (with their note counts) and notes (table notes): the list, in the order
 * and show mode of the list options, and one note at a time in an editor. Tapping a label files a
 * new note under it; a long press renames it. Leaving an edited note asks whether to save it;
 * tapping its title renames it. Argument "copied_text" starts a new note with that text.
 */
public class NoteFragment extends Fragment implements NotesActivity.NotesPage, NotesActivity.BackPressHandler {
    /**
     * Filled together by refresh in adapter order, all labels first and then all notes; the click
     * handlers depend on that split.
     */
    private final ArrayList<Note> notes = new ArrayList<>();
    private final ArrayList<Label> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private GridView list;
    private View editorPanel;
    private TextView titleView;
    private RichEditor editor;
    /**
     * The note shown in the editor, or null while the list shows; the receiver and the back key
     * branch on it.
     */
    private Note current;
    /**
     * Set by the editor's text listener and the title input, and cleared when a note opens or is
     * saved; it decides whether back asks to save.
     */
    private boolean modified;

    /** The list options or a sync changed notes or labels: an open note is left as it is. */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading while a note is open would clear current and hide the editor, dropping
            // unsaved edits, so the reload waits until no note is open.
            if (current == null)
                refresh();
        }
    };

    /**
     * onCreateView reads the text back under the same key; null or empty text starts no note.
     */
    public static NoteFragment newInstance(String copiedText) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putString("copied_text", copiedText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.note_fragment, container, false);
        list = root.findViewById(R.id.notes_list);
        list.setEmptyView(root.findViewById(R.id.notes_empty));
        // With 3 labels, for example, position 2 is the last label and position 3 opens
        // notes.get(0).
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < labels.size())
                askLabel(new ActionDispatcher(new NoteSaver(getActivity()), labels.get(position)), R.string.set_label, null);
            else
                open(notes.get(position - labels.size()));
        });
        // The && means askLabel runs only for labels; a long press on a note returns false and is
        // not consumed.
        list.setOnItemLongClickListener((parent, view, position, id) -> position < labels.size()
                && askLabel(new ActionDispatcher(new NoteHelper.Editor(getActivity()), labels.get(position)), null, labels.get(position).name));
        editorPanel = root.findViewById(R.id.notes_editor_panel);
        titleView = root.findViewById(R.id.notes_note_title);
        // The title view is only reachable while a note is open, so current is set here; the input
        // starts with the current title.
        titleView.setOnClickListener(v -> DialogInputExtKt.input(new MaterialDialog(requireActivity(), ModalDialog.INSTANCE),
                null, R.string.notes_title_hint, current.title, null, 1, 100, true, true, new NoteActionConsumer(this)).show());
        editor = root.findViewById(R.id.notes_editor);
        NoteHelper.setupEditor(editor, getActivity());
        // Text equal to the stored body does not count as a change, so only real edits set
        // modified.
        editor.setOnTextChangeListener(text -> {
            if (current != null && !text.equals(current.body)) {
                current.body = text;
                setModified(true);
            }
        });
        refresh();
        String copied = getArguments() == null ? null : getArguments().getString("copied_text");
        // When the fragment is recreated, savedInstanceState is non-null and the note was already
        // inserted, so the check keeps it from being inserted twice.
        if (savedInstanceState == null && !TextUtils.isEmpty(copied)) {
            // Escaping stores plain text as HTML for the editor; for example "a<b" becomes
            // "a&lt;b". The refresh puts the new row into notes before it is opened.
            Note note = newNote(TextUtils.htmlEncode(copied));
            refresh();
            open(note);
        }
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        IntentFilter filter = new IntentFilter("com.valrovo.action_change_notes");
        // The not-exported flag, available from API 33, limits the receiver to broadcasts sent
        // from within the app.
        if (Build.VERSION.SDK_INT >= 33)
            requireContext().registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            requireContext().registerReceiver(changeReceiver, filter);
        return root;
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(changeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.shelf_list_options, 0, R.string.db_list_options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.shelf_list_options)
            return super.onOptionsItemSelected(item);
        new BookListOptionsDialog(requireActivity()).showOptionsDialog(1);
        return true;
    }

    /** A label's input dialog with callback (ActionDispatcher kind 2 or 3); the list is read again after it. */
    private boolean askLabel(ActionDispatcher callback, Integer hint, String prefill) {
        // The OK button reloads the list after the input is handled; the method returns true so
        // that a long press on a label counts as consumed.
        MaterialDialog dialog = new MaterialDialog(requireActivity(), ModalDialog.INSTANCE);
        DialogInputExtKt.input(dialog, null, hint, prefill, null, InputType.TYPE_CLASS_TEXT, 300, true, false, callback);
        dialog.positiveButton(android.R.string.ok, null, d -> {
            refresh();
            return null;
        });
        dialog.show();
        return true;
    }

    /**
     * Reloads the labels, then the notes, from the database in the stored order (by_user: _order,
     * by_download: _id, by_read_time: last use) and shows the list in the stored show mode (0 grid
     * of note_list_mode_column_count columns, 1 list, 2 thin list).
     */
    public void refresh() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String by = prefs.getString("note_filter_order_type", "by_user");
        // by_read_time maps to null, so each query falls back to its own recency column:
        // last_selected_date for labels and last_modified_date for notes.
        String order = "by_download".equals(by) ? "_id desc" : "by_read_time".equals(by) ? null : "_order desc";
        int showMode = prefs.getInt("note_list_show_mode", 0);
        String[] columns = getResources().getStringArray(R.array.db_column_counts);
        // The stored index is clamped to the array's last entry; for example, a stored 9 with a
        // 4-entry array reads columns[3], and that string is parsed as the column count.
        list.setNumColumns(showMode == 0 ? Integer.parseInt(columns[Math.min(prefs.getInt("note_list_mode_column_count", 0), columns.length - 1)]) : 1);
        // A fresh adapter is built on each call, so rows are rebuilt from nothing rather than
        // appended to the old list.
        adapter = new ArrayAdapter<>(requireContext(), showMode == 2 ? android.R.layout.test_list_item : android.R.layout.simple_list_item_1, new ArrayList<>());
        // Both lists are emptied before reading, so their positions line up with the new adapter.
        notes.clear();
        labels.clear();
        SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase();
        // Label reads columns 0 to 2 of the six labels columns, so the count subquery lands at
        // index 6.
        try (Cursor c = db.rawQuery("select *, (select count(*) from notes_labels where label_id = labels._id) from labels order by "
                + (order == null ? "last_selected_date desc" : order), null)) {
            while (c.moveToNext()) {
                Label label = new Label(c);
                label.count = c.getInt(6);
                labels.add(label);
                adapter.add(FloatOptionMenu.buildLabelText(label));
            }
        }
        try (Cursor c = db.rawQuery("select * from notes order by " + (order == null ? "last_modified_date desc" : order), null)) {
            while (c.moveToNext()) {
                Note note = new Note(c);
                notes.add(note);
                // An untitled note is listed by its body with the markup stripped and trimmed; a
                // null body counts as empty.
                adapter.add(TextUtils.isEmpty(note.title) ? Html.fromHtml(note.body == null ? "" : note.body).toString().trim() : note.title);
            }
        }
        list.setAdapter(adapter);
        // Closing the editor is part of every reload, and the save and back paths use that to
        // leave a note.
        current = null;
        editorPanel.setVisibility(View.GONE);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The save question's positive button: writes the note, then shows the list. */
    public static void onSaveConfirmed(NoteFragment fragment, MaterialDialog dialog) {
        // The note is written first, then refresh clears current, and modified is reset last.
        fragment.save(fragment.current);
        fragment.refresh();
        fragment.setModified(false);
    }

    /** The title input: the open note gets the text as its title. */
    public static void onTitleEntered(NoteFragment fragment, MaterialDialog dialog, CharSequence text) {
        fragment.current.title = text.toString();
        fragment.titleView.setText(fragment.current.title);
        fragment.setModified(true);
    }

    @Override
    public boolean onBackPressed() {
        // With no note open, returning false lets the activity handle back as usual.
        if (current == null) {
            return false;
        }
        // An unchanged note is simply closed through refresh, and the key is consumed.
        if (!modified) {
            refresh();
            return true;
        }
        // An edited note waits on the dialog's answer; either button's listener decides what
        // happens to the edits.
        MaterialDialog dialog = new MaterialDialog(requireActivity(), ModalDialog.INSTANCE);
        dialog.message(R.string.notes_save_changes, null, null);
        dialog.positiveButton(R.string.notes_save, null, new NoteActionListener(this, 1));
        dialog.negativeButton(R.string.notes_discard, null, new NoteActionListener(this, 0));
        dialog.show();
        return true;
    }

    @Override
    public boolean hasMoreItems() {
        // The list is loaded in full by refresh, so there is never more to fetch.
        return false;
    }

    /** A new row of notes with body and no title. */
    private Note newNote(String body) {
        SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "");
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        // insert returns the new row id, which also becomes _order so that _order desc lists the
        // newest note first.
        long id = db.insert("notes", null, values);
        db.execSQL("update notes set _order = _id where _id = ?", new Object[] { id });
        Note note;
        // The row is read back so the Note holds the database's values. save then fills
        // last_modified_date and the normalized columns that the insert left out.
        try (Cursor c = db.rawQuery("select * from notes where _id = ?", new String[] { String.valueOf(id) })) {
            c.moveToFirst();
            note = new Note(c);
        }
        save(note);
        return note;
    }

    private void open(Note note) {
        current = note;
        setModified(false);
        titleView.setText(note.title);
        // Opening resets modified just before this, so whatever the editor reports after loading
        // the body is measured against the same text.
        editor.setHtml(note.body);
        editorPanel.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
    }

    /** Writes the note to its row, with the normalized text the search reads, and queues it for sync. */
    private void save(Note note) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", note.title);
        values.put("body", note.body);
        values.put("last_modified_date", now);
        values.put("title_normalized", TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(note.title)));
        // The body's markup is stripped before normalizing, so HTML tags never reach
        // body_normalized and the search over it.
        values.put("body_normalized", TextNormalizer.keepValidChars(TextNormalizer.normalizeArabicLetters(Html.fromHtml(note.body).toString())));
        LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase()
                .update("notes", values, "_id = ?", new String[] { String.valueOf(note.id) });
        // The row is marked pending first and then a sync of SyncTable is requested, so the sync
        // sees the change.
        SyncManager.markPending(getActivity(), 1, (int) note.id);
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
    }
}
