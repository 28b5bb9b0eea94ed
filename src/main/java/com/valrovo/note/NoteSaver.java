/*
 * Stores an input dialog's text as a new note filed under a label. It inserts the note row, sets
 * its _order, then adds the notes_labels row, queuing each for sync before a single sync request.
 * The body is HTML-escaped for the editor, while body_normalized is built from the raw text.
 */
package com.valrovo.note;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.sync.SyncManager;
import app.sync.SyncTable;

/**
 * Saves the text of an input dialog as a new note filed under a label (notes, notes_labels), and
 * queues both rows for sync.
 */
public class NoteSaver {
    final Context context;

    public NoteSaver(Context context) {
        this.context = context;
    }

    public static void onInput(NoteSaver saver, Label label, MaterialDialog dialog, CharSequence input) {
        long now = System.currentTimeMillis();
        // For example, input "a & b" is stored as "a &amp; b".
        String body = TextUtils.htmlEncode(input.toString());
        ContentValues note = new ContentValues();
        note.put("title", "");
        note.put("body", body);
        note.put("date", now);
        note.put("last_modified_date", now);
        note.put("body_normalized", TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(input.toString())));
        SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(saver.context).getDatabase();
        long noteId = db.insert("notes", null, note);
        // _order copies the new id, so ordering by _order desc lists this note first.
        db.execSQL("update notes set _order = _id where _id = ?", new Object[] { noteId });
        SyncManager.markPending(saver.context, 1, (int) noteId);
        ContentValues link = new ContentValues();
        link.put("label_id", label.id);
        link.put("note_id", noteId);
        link.put("date", now);
        SyncManager.markPending(saver.context, 6, (int) db.insert("notes_labels", null, link));
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
    }
}
