/*
 * Static helpers over the versions table in the shared library database, which maps a table type
 * and server id to a local id, a version and a modified flag. updateVersion also saves the last
 * version per table type in default shared preferences, so that value and the table rows are
 * written separately.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.book.LibraryDatabase;
import app.dialog.StringFormatUtils;

import com.valrovo.reader.MyApplication;

public class VersionTable {
    public VersionTable() {
    }

    public static void insertVersion(int tableType, long id, int serverId, int version) {
        // Values are positional in the order tableType, id, version, 0, serverId, so this depends
        // on the table's column order.
        LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase().execSQL("insert into versions values (" + tableType + ", " + id + ", " + version + ", 0, " + serverId + ")");
    }

    public static void deleteVersion(int serverId, int tableType) {
        // Deletes every row matching both server_id and table_type; matching nothing is not an
        // error.
        LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase().execSQL("delete from versions where server_id = ? and table_type = ?", new String[]{StringFormatUtils.concatIndexed(serverId, ""), StringFormatUtils.concatIndexed(tableType, "")});
    }

    /**
     * Returns -1 when no row matches, and only the first row's id when several do; the caller
     * supplies the database.
     */
    public static int getVersionId(int serverId, int tableType, SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("select id from versions where server_id = " + serverId + " and table_type = " + tableType, (String[])null);
        int id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        // The cursor is closed on both paths before returning.
        cursor.close();
        return id;
    }

    public static void updateVersion(int tableType, int version) {
        // Only rows of this type with a higher version are lowered and flagged modified = 1: rows
        // at 3, 7 and 9 with version 5 become 3, 5 and 5.
        LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase().execSQL("update versions set version = ? , modified = 1 where table_type = ? and version > ?", new String[]{StringFormatUtils.concatIndexed(version, ""), StringFormatUtils.concatIndexed(tableType, ""), StringFormatUtils.concatIndexed(version, "")});
        // commit writes synchronously, after the database update, so the stored version is saved
        // only once that update has run.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putInt("version_table_" + tableType, version).commit();
    }
}
