package com.valrovo.note;

import android.content.Context;
import android.database.Cursor;

import app.book.LibraryDatabase;

/**
 * One row of notes, read by column name from a "select * from notes" cursor; text is the body
 * shown in lists.
 */
public class Note {
    public long id;
    public String title;
    public String body;
    public String text;

    public Note(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        text = body;
    }

    /**
     * Notes whose normalized title or body match the words of normalized (notes_fts), newest
     * change first. Columns: _id, date, last_modified_date, title, body, 1 (a user's own note),
     * the names of the note's labels.
     */
    public static Cursor getNotesFilterCursor(Context context, String normalized) {
        return LibraryDatabase.getInstanceWithContext(context).getDatabase().rawQuery(
                "select n._id, n.date, n.last_modified_date, n.title, n.body, 1, "
                        + "(select group_concat(l.name, ', ') from notes_labels nl join labels l on l._id = nl.label_id where nl.note_id = n._id) "
                        + "from notes n where n._id in (select docid from notes_fts where notes_fts match ?) "
                        + "order by n.last_modified_date desc",
                new String[] { normalized });
    }
}
