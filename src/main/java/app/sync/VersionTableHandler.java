package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Per-table contract for deleting and migrating the rows of a versioned table.
 */
public interface VersionTableHandler {
    int getTableType();

    String getTableName();

    int getGlobalIdColumn();

    public void deleteRows(SQLiteDatabase database, JSONArray values, int version);

    public Cursor queryVersions(SQLiteDatabase database);

    /**
     * Applies the values of the server row serverId at version and may throw either declared exception.
     */
    public JSONArray migrate(JSONArray values, SQLiteDatabase database, int serverId, int version, int globalId, String deviceId) throws JSONException, MigrationException;
}
