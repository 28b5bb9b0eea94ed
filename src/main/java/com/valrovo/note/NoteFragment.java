package com.valrovo.note;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import java.util.ArrayList;

import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.notelist.NoteActionConsumer;
import app.notelist.NoteActionListener;
import app.sync.SyncManager;
import app.sync.SyncTable;
import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;

/**
 * The user's own notes (table notes): the list, and one note at a time in an editor. Leaving an
 * edited note asks whether to save it; tapping its title renames it. Argument "copied_text" starts
 * a new note with that text.
 */
public class NoteFragment extends Fragment implements NotesActivity.NotesPage, NotesActivity.BackPressHandler {
    private final ArrayList<Note2> notes = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View editorPanel;
    private TextView titleView;
    private RichEditor editor;
    private Note2 current;
    private boolean modified;

    public static NoteFragment newInstance(String copiedText) {
        NoteFragment fragment = new NoteFragment();
        Bundle args = new Bundle();
        args.putString("copied_text", copiedText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.note_fragment, container, false);
        ListView list = root.findViewById(R.id.notes_list);
        list.setEmptyView(root.findViewById(R.id.notes_empty));
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(notes.get(position)));
        editorPanel = root.findViewById(R.id.notes_editor_panel);
        titleView = root.findViewById(R.id.notes_note_title);
        titleView.setOnClickListener(v -> DialogInputExtKt.input(new MaterialDialog(requireActivity(), ModalDialog.INSTANCE),
                null, R.string.notes_title_hint, current.title, null, 1, 100, true, true, new NoteActionConsumer(this)).show());
        editor = root.findViewById(R.id.notes_editor);
        NoteHelper.setupEditor(editor, getActivity());
        editor.setOnTextChangeListener(text -> {
            if (current != null && !text.equals(current.body)) {
                current.body = text;
                setModified(true);
            }
        });
        refresh();
        String copied = getArguments() == null ? null : getArguments().getString("copied_text");
        if (savedInstanceState == null && !TextUtils.isEmpty(copied)) {
            Note2 note = newNote(TextUtils.htmlEncode(copied));
            refresh();
            open(note);
        }
        return root;
    }

    /** Reloads the notes from the database and shows the list. */
    public void refresh() {
        notes.clear();
        adapter.clear();
        try (Cursor c = LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase()
                .rawQuery("select * from notes order by last_modified_date desc", null)) {
            while (c.moveToNext()) {
                Note2 note = new Note2(c);
                notes.add(note);
                adapter.add(TextUtils.isEmpty(note.title) ? Html.fromHtml(note.body == null ? "" : note.body).toString().trim() : note.title);
            }
        }
        current = null;
        editorPanel.setVisibility(View.GONE);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The save question's positive button: writes the note, then shows the list. */
    public static void handleEvent(NoteFragment fragment, MaterialDialog dialog) {
        fragment.save(fragment.current);
        fragment.refresh();
        fragment.setModified(false);
    }

    /** The title input: the open note gets the text as its title. */
    public static void handleEventWithText(NoteFragment fragment, MaterialDialog dialog, CharSequence text) {
        fragment.current.title = text.toString();
        fragment.titleView.setText(fragment.current.title);
        fragment.setModified(true);
    }

    @Override
    public boolean onBackPressed() {
        if (current == null) {
            return false;
        }
        if (!modified) {
            refresh();
            return true;
        }
        MaterialDialog dialog = new MaterialDialog(requireActivity(), ModalDialog.INSTANCE);
        dialog.message(R.string.notes_save_changes, null, null);
        dialog.positiveButton(R.string.notes_save, null, new NoteActionListener(this, 1));
        dialog.negativeButton(R.string.notes_discard, null, new NoteActionListener(this, 0));
        dialog.show();
        return true;
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    /** A new row of notes with body and no title. */
    private Note2 newNote(String body) {
        SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "");
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        long id = db.insert("notes", null, values);
        db.execSQL("update notes set _order = _id where _id = ?", new Object[] { id });
        Note2 note;
        try (Cursor c = db.rawQuery("select * from notes where _id = ?", new String[] { String.valueOf(id) })) {
            c.moveToFirst();
            note = new Note2(c);
        }
        save(note);
        return note;
    }

    private void open(Note2 note) {
        current = note;
        setModified(false);
        titleView.setText(note.title);
        editor.setHtml(note.body);
        editorPanel.setVisibility(View.VISIBLE);
    }

    /** Writes the note to its row, with the normalized text the search reads, and queues it for sync. */
    private void save(Note2 note) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", note.title);
        values.put("body", note.body);
        values.put("last_modified_date", now);
        values.put("title_normalized", TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(note.title)));
        values.put("body_normalized", TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(TextNormalizer.stripHtml(note.body))));
        LibraryDatabase.getInstanceWithContext(getActivity()).getDatabase()
                .update("notes", values, "_id = ?", new String[] { String.valueOf(note.id) });
        SyncManager.markPending(getActivity(), 1, (int) note.id);
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
    }
}
