/*
 * Serves two local tables from one class, chosen by kind; any kind other than 0 selects the search
 * history. queryVersions lists what must be uploaded: local rows that changed or were never
 * versioned, plus deletions left in versions with modified = 2. migrate applies one server row and
 * deleteRows removes rows the server deleted. Both translate server ids into local ids through
 * VersionTable.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sync handler for the favourite-book pairs (kind 0: fav_books, table_type 2; payload the server
 * ids of book_id and fav_book) or the search history (kind 1: last_search, table_type 4; payload
 * time, scope, query).
 */
public class SearchChangeEvent implements VersionTableHandler {

	public final int kind;

	public SearchChangeEvent(int kind) {
		this.kind = kind;
	}

	@Override
	public int getTableType() {
		// Any non-zero kind maps to 4, as in getTableName.
		return kind == 0 ? 2 : 4;
	}

	@Override
	public String getTableName() {
		return kind == 0 ? "fav_books" : "last_search";
	}

	@Override
	public int getGlobalIdColumn() {
		// -1: unlike the books handler, neither query here has a global id column.
		return -1;
	}

	@Override
	public void deleteRows(SQLiteDatabase db, JSONArray ro, int version) {
		for (int i = 0; i < ro.length(); i++) {
			try {
				// Each server id is mapped to its local _id. A malformed entry is logged and the
				// loop goes on with the next one.
				int serverId = ro.getInt(i);
				int localId = VersionTable.getVersionId(serverId, getTableType(), db);
				db.execSQL("delete from " + getTableName() + " where _id = ?", new Object[] { localId });
				VersionTable.deleteVersion(serverId, getTableType());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Cursor queryVersions(SQLiteDatabase db) {
		// In both queries the fourth column is the server id or, for a row the server has never
		// seen, the negated local id, so _id 7 is sent as -7. The union branch pads the payload
		// with nulls so both halves have the same column count.
		String sql;
		if (kind == 0)
			// A pair is listed only when both of its books have server ids.
			sql = "select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), v2.server_id, v3.server_id "
					+ "from fav_books h left join versions v on h._id = v.id and v.table_type = 2 "
					+ "inner join versions v2 on h.book_id = v2.id and v2.table_type = 3 and v2.server_id is not null "
					+ "inner join versions v3 on h.fav_book = v3.id and v3.table_type = 3 and v3.server_id is not null "
					+ "where v.modified > 0 or v.version is null "
					+ "union all select 2, 1, version, ifnull(server_id, -1 * id), null, null from versions where modified = 2 and table_type = 2";
		else
			sql = "select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), h.time, h.scope, h.query "
					+ "from last_search h left join versions v on h._id = v.id and v.table_type = 4 "
					+ "where v.modified > 0 or v.version is null "
					+ "union all select 2, 1, version, ifnull(server_id, -1 * id), null, null, null from versions where modified = 2 and table_type = 4";
		return db.rawQuery(sql, null);
	}

	/**
	 * Returns the row unchanged while one of a pair's books has no local id yet.
	 */
	@Override
	public JSONArray migrate(JSONArray ro, SQLiteDatabase db, int serverId, int version, int globalId, String deviceId)
			throws JSONException {
		ContentValues values = new ContentValues();
		if (kind == 0) {
			// Both payload values are server ids of books (table_type 3), mapped here to local
			// books ids; a JSON null is looked up as -1.
			int bookId = VersionTable.getVersionId(ro.isNull(0) ? -1 : ro.getInt(0), 3, db);
			int favBook = VersionTable.getVersionId(ro.isNull(1) ? -1 : ro.getInt(1), 3, db);
			if (bookId == -1 || favBook == -1)
				return ro;
			values.put("book_id", bookId);
			values.put("fav_book", favBook);
		} else {
			String[] columns = new String[] { "time", "scope", "query" };
			// Copies at most three values as strings and stops early on a shorter payload. A JSON
			// null stays SQL null.
			for (int i = 0; i < columns.length && i < ro.length(); i++)
				values.put(columns[i], ro.isNull(i) ? null : ro.getString(i));
		}

		int localId = VersionTable.getVersionId(serverId, getTableType(), db);
		// A row that is already mapped is updated in place. Otherwise deleteIfLocal runs first,
		// and only when it returns false is a new row inserted and mapped to serverId.
		if (localId == -1) {
			if (!SyncManager.deleteIfLocal(globalId, deviceId, serverId, getTableType(), version, getTableName())) {
				long newLocalId = db.insert(getTableName(), null, values);
				VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
			}
		} else {
			db.update(getTableName(), values, "_id = ?", new String[] { localId + "" });
		}
		// null, unlike the unchanged row returned above, after the row has been inserted, updated
		// or passed to deleteIfLocal.
		return null;
	}
}
