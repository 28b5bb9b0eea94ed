package com.valrovo.note;

import android.database.Cursor;

/**
 * One row of labels (_id, parent_id, name, date, last_selected_date, _order); count and path are
 * filled by the caller's query (the label's note count and its parents' path).
 */
public class Label {
    public int id;
    public int parentId;
    public String name;
    public int count;
    public String path;

    public Label(Cursor cursor) {
        id = cursor.getInt(0);
        parentId = cursor.getInt(1);
        name = cursor.getString(2);
    }
}
