/*
 * Stores download records in one SQLite table, tbl_Downloads, and turns its rows into
 * DownloadObject instances. A single shared instance is reached through getInstance. Every public
 * data method is synchronized on it, opens the database, runs one insert, update, delete or query,
 * and closes the connection before returning. insert writes a new row and copies the generated row
 * id back onto the object, while updateDownload rewrites the changeable columns of an existing row
 * by id. The schema is at version 5, and onUpgrade adds the later columns to tables created at
 * older versions.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DownloadDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        // Database name and schema version 5; onUpgrade runs for tables that were created at an
        // earlier version.
        super(context, "downloadmanager", null, 5);
    }

    /**
     * Reads columns by position, so it relies on the table's column order: _id, title, desc, link,
     * status, progress, max, file_path, app_scope_id, error_message, add_date. status, progress
     * and max are read as text and parsed back to int by the DownloadObject constructor.
     */
    private synchronized DownloadObject toDownload(Cursor cursor) {
        return new DownloadObject(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                cursor.getString(9), cursor.getLong(10));
    }

    /**
     * Synchronized on the class so concurrent first calls create only one helper; the context from
     * the first call is the one kept.
     */
    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context);
        }
        return instance;
    }

    public synchronized DownloadObject insert(DownloadObject download) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("app_scope_id", download.scopeId);
        values.put("title", download.title);
        values.put("desc", download.description);
        values.put("link", download.link);
        values.put("file_path", download.filePath);
        values.put("status", download.status);
        values.put("max", download.max);
        values.put("error_message", download.errorMessage);
        values.put("progress", download.progress);
        values.put("add_date", download.addDate);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value becomes download.id.
        long r = db.insert("tbl_Downloads", null, values);
        db.close();
        // Narrowed to int because DownloadObject.id and every lookup by id use int.
        download.id = (int) r;
        System.out.println("[DM] add to model " + download);
        return download;
    }

    public synchronized void deleteDownload(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // An id with no row deletes nothing; exceptions are printed and swallowed so the
            // connection is still closed.
            db.delete("tbl_Downloads", "_id = ? ", new String[]{id + ""});
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        db.close();
    }

    public synchronized DownloadObject findByScopeId(String scopeId) {
        SQLiteDatabase db = getReadableDatabase();
        // Only the first matching row is returned, or null when none matches; a null scopeId is
        // sent as the text "null".
        Cursor c = db.query("tbl_Downloads", null, "app_scope_id = ? ", new String[]{scopeId + ""}, null, null, null);
        DownloadObject r = null;
        if (c.moveToFirst())
            r = toDownload(c);
        c.close();
        db.close();
        return r;
    }

    public synchronized DownloadObject findById(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("tbl_Downloads", null, "_id = ? ", new String[]{id + ""}, null, null, null);
        DownloadObject r = null;
        if (c.moveToFirst())
            r = toDownload(c);
        c.close();
        db.close();
        return r;
    }

    /**
     * Builds one placeholder per status joined with OR. Example: scopeId "x" and statuses 1 and 2
     * give "(status = ? OR status = ? ) AND app_scope_id = ?" with args {"1", "2", "x"}.
     */
    public synchronized ArrayList<DownloadObject> queryByStatus(String scopeId, int... status) {
        SQLiteDatabase db = getReadableDatabase();
        String clauses[] = new String[status.length];
        Arrays.fill(clauses, "status = ? ");
        String selection = TextUtils.join(" OR ", clauses);
        if (scopeId != null)
            selection = "(" + selection + ") AND app_scope_id = ?";
        String[] args = new String[status.length + (scopeId == null ? 0 : 1)];
        for (int i = 0; i < args.length; i++) {
            // The scope id goes last, matching the position of its placeholder at the end of the
            // selection.
            if (scopeId != null && i == args.length - 1) {
                args[i] = scopeId;
            } else {
                args[i] = status[i] + "";
            }

        }
        // Newest rows first, by the add_date stored at insert.
        Cursor c = db.query("tbl_Downloads", null, selection, args, null, null, "add_date DESC");
        ArrayList<DownloadObject> r = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                r.add(toDownload(c));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return r;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createCMD = "CREATE TABLE tbl_Downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "title TEXT ," + "desc TEXT ," + "link TEXT, status INTEGER, progress INTEGER, max INTEGER, file_path TEXT,"
                + "app_scope_id Text, error_message TEXT,add_date INTEGER)";
        db.execSQL(createCMD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 4) {
            db.execSQL("ALTER TABLE tbl_Downloads ADD COLUMN error_message TEXT;");
        }
        if (oldV < 5) {
            db.execSQL("ALTER TABLE tbl_Downloads ADD COLUMN add_date INTEGER;");
        }
    }

    /**
     * app_scope_id and add_date are not written, so they keep the values stored by insert.
     */
    public synchronized void updateDownload(DownloadObject download) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", download.title);
        values.put("desc", download.description);
        values.put("link", download.link);
        values.put("status", download.status);
        values.put("progress", download.progress);
        values.put("max", download.max);
        values.put("error_message", download.errorMessage);
        values.put("file_path", download.filePath);
        try {
            db.update("tbl_Downloads", values, "_id = ? ", new String[]{download.id + ""});
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        db.close();
    }

}
