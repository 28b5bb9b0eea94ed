package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Per-table contract for creating a versioned table and migrating its rows.
 */
public interface VersionTableHandler {
    int getVersion();

    String getTableName();

    int getType();

    public void createTable(SQLiteDatabase database, JSONArray values, int version);

    public Cursor queryVersions(SQLiteDatabase database);

    /**
     * Converts row values from fromVersion to toVersion and may throw either declared exception.
     */
    public JSONArray migrate(JSONArray values, SQLiteDatabase database, int type, int fromVersion, int toVersion, String payload) throws JSONException, MigrationException;
}
