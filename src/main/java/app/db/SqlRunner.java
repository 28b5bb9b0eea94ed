/*
 * Runs the four given SQL statements on the database through execSQL, one after another in the
 * order of the parameters.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

public final class SqlRunner {

    public static void execAll(SQLiteDatabase db, String SQL_CREATE_NOTES, String SQL_CREATE_NOTES_CHANGE, String SQL_CREATE_NOTES_ADD_LABELS, String SQL_CREATE_NOTES_REMOVE_LABELS) {
        db.execSQL(SQL_CREATE_NOTES);
        db.execSQL(SQL_CREATE_NOTES_CHANGE);
        db.execSQL(SQL_CREATE_NOTES_ADD_LABELS);
        db.execSQL(SQL_CREATE_NOTES_REMOVE_LABELS);
    }
}
