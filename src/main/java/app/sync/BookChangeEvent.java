package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sync handler for the books table (versions.table_type 3). A row is sent as modified,
 * queryVersion, version, server id (or the negated local id), then the payload in COLUMNS order.
 * The book number is the global id, so one book added on two devices becomes one server row.
 */
public class BookChangeEvent implements VersionTableHandler {

	static final String[] COLUMNS = new String[] { "book_number", "title", "author", "year", "lang", "subject",
			"subject_1", "subject_2", "version", "build_version", "is_favorite", "user_order", "reader_info_isfirst",
			"reader_info_islast", "reader_info_page", "reader_info_pos", "last_read_time", "dir_path", "pic_path" };

	@Override
	public int getTableType() {
		return 3;
	}

	@Override
	public String getTableName() {
		return "books";
	}

	/**
	 * Column of the book number in the queryVersions row.
	 */
	@Override
	public int getGlobalIdColumn() {
		return 4;
	}

	@Override
	public void deleteRows(SQLiteDatabase db, JSONArray ro, int version) {
		for (int i = 0; i < ro.length(); i++) {
			try {
				int serverId = ro.getInt(i);
				int localId = VersionTable.getVersionId(serverId, getTableType(), db);
				db.execSQL("delete from books where _id = ?", new Object[] { localId });
				VersionTable.deleteVersion(serverId, getTableType());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Cursor queryVersions(SQLiteDatabase db) {
		StringBuilder payload = new StringBuilder();
		StringBuilder nulls = new StringBuilder();
		for (String column : COLUMNS) {
			payload.append(", h.").append(column);
			nulls.append(", null");
		}
		return db.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id)" + payload
				+ " from books h left join versions v on h._id = v.id and v.table_type = 3"
				+ " where v.modified > 0 or v.version is null"
				+ " union all select 2, 1, version, ifnull(server_id, -1 * id)" + nulls
				+ " from versions where modified = 2 and table_type = 3", null);
	}

	/**
	 * A server row whose book is not mapped yet is matched by book number to a local row, so a
	 * book installed here before its first sync is not added twice.
	 */
	@Override
	public JSONArray migrate(JSONArray ro, SQLiteDatabase db, int serverId, int version, int globalId, String deviceId)
			throws JSONException {
		ContentValues values = new ContentValues();
		for (int i = 0; i < COLUMNS.length && i < ro.length(); i++)
			values.put(COLUMNS[i], ro.isNull(i) ? null : ro.getString(i));

		int localId = VersionTable.getVersionId(serverId, getTableType(), db);
		if (localId == -1 && values.getAsString("book_number") != null) {
			Cursor cursor = db.rawQuery("select _id from books where book_number = ?",
					new String[] { values.getAsString("book_number") });
			if (cursor.moveToFirst()) {
				localId = cursor.getInt(0);
				VersionTable.insertVersion(getTableType(), localId, serverId, version);
			}
			cursor.close();
		}
		if (localId == -1) {
			if (!SyncManager.deleteIfLocal(globalId, deviceId, serverId, getTableType(), version, getTableName())) {
				long newLocalId = db.insert("books", null, values);
				VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
			}
		} else {
			values.remove("dir_path");
			values.remove("pic_path");
			db.update("books", values, "_id = ?", new String[] { localId + "" });
		}
		return null;
	}
}
