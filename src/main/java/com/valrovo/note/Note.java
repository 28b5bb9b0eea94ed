package com.valrovo.note;

import android.database.Cursor;

/**
 * One row of labels (_id, parent_id, name, date, last_selected_date, _order); count (its notes)
 * and path (its parents' names) are filled in by the caller's query.
 */
public class Note {
    public int id;
    public int parentId;
    public String name;
    public int count;
    public String path;

    public Note(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        parentId = cursor.getInt(cursor.getColumnIndexOrThrow("parent_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }
}
