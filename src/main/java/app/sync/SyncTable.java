/*
 * Applies server sync data to four local tables and gathers local changes for upload, chosen by an
 * integer type: highlights, labels, note-label links and notes. migrate takes one downloaded row
 * and turns its server ids into local ids through VersionTable. It then updates the mapped local
 * row, or inserts a new one and records the mapping, after first letting SyncManager.deleteIfLocal
 * handle rows deleted on this device. deleteRows removes local rows by their server ids, and
 * queryVersions returns a cursor of new, changed and deleted rows. The type decides the table
 * name, the versions table_type code and the column layout in every method.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.jsoup.Jsoup;

import app.book2.TextNormalizer;
import org.json.JSONArray;
import org.json.JSONException;

public class SyncTable implements VersionTableHandler{

	/**
	 * Set only in the constructor: type 1 gives labels, 2 notes_labels, 3 notes, and 0 or any
	 * other value gives highlight.
	 */
	private String tableName;
	/**
	 * Selects the branch taken in every switch below; getTableType turns it into the table_type
	 * code used in the versions table.
	 */
	public final int type;
	
	public SyncTable(int syncTableType){
		this.type = syncTableType;

		switch (type) {
			case 1: {
				tableName = "labels";
				break;
			}
			case 2: {
				tableName = "notes_labels";
				break;
			}
			case 3: {
				tableName = "notes";
				break;
			}
			default: {
				tableName = "highlight";
				break;
			}
		}
	}
	
	/**
	 * Writes one server row ro, whose server id is serverId, into the local table. It returns ro
	 * unchanged, with nothing written, when a highlight's book or a label's parent has no local
	 * mapping. It returns null when a note-label link's label or note is unmapped, and also after
	 * any row is applied.
	 */
	@Override
	public JSONArray migrate(JSONArray ro,
			SQLiteDatabase db,
			int serverId,
			int version,
			int globalId,
			String deviceId) throws JSONException {
		switch (type) {
			case 0: {
				//highlight
				System.nanoTime();
				// ro holds the book server id followed by one value per column in this order;
				// every value is stored as a string, and JSON null stays SQL NULL.
				String[] columns = new String[] {
						"start_index",
						"block_number",
						"end_index",
						"color",
						"description_title",
						"description_text",
						"note",
						"page_in_book",
						"ref",
						"related_id",
						"book_number"
				};

				ContentValues values = new ContentValues();
				// column 0 holds the book id, the rest map onto the columns above
				for (int i = 1; i < ro.length(); i++) {
					String v = null;
					if (!ro.isNull(i)) {
						v = ro.getString(i);
					}
					values.put(columns[i - 1], v);
				}

				// A null book id becomes -1 before the lookup under table_type 3; a result of -1
				// means the book is unknown locally, so the row is left unapplied.
				int bookId = -1;
				if (!ro.isNull(0))
					bookId = ro.getInt(0);
				bookId = VersionTable.getVersionId(bookId, 3, db);
				if (bookId == -1) {
					return ro;
				}
				values.put("book_id", bookId);

				// Looks up the local _id for this server id under this table's type; -1 means the
				// row has never been downloaded.
				int localId = VersionTable.getVersionId(serverId, getTableType(), db);

				// The server id is not mapped locally, so ask SyncManager.deleteIfLocal first. A row already
				// deleted here is then not re-created by the download.
				if (localId == -1) {
					boolean deletedOnLocal = SyncManager.deleteIfLocal(globalId, deviceId,
							serverId, getTableType(), version, getTableName());
					if (!deletedOnLocal) {
						// The new local _id is linked to serverId and version so later downloads
						// of the same server row update it instead of inserting again.
						long newLocalId = db.insert(tableName, null, values);
						VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
					}
				} else {
					// The where clause is built only from an int, so the local row with that _id
					// gets all mapped columns overwritten.
					String where = "_id" + " = " + localId;
					db.update(tableName, values, where, null);
				}
			}
				break;
			case 1: {
				//labels
				String[] columns = new String[] {
						"name",
						"date"
				};

				ContentValues values = new ContentValues();
				// ro[1] and ro[2] fill name and date; ro[0] is the parent label's server id.
				for (int i = 0; i < 2; i++) {
					String v = null;
					if (!ro.isNull(i + 1)) {
						v = ro.getString(i + 1);
					}
					values.put(columns[i], v);
				}

				// The order value is optional: if ro has fewer than four entries, _order is left
				// out, so an update keeps the existing order.
				if (ro.length() >= 4){
					String order = null;
					if (!ro.isNull(3))
						order = ro.getString(3);
					values.put("_order", order);
				}

				// A parent server id of 0 marks a top-level label and skips the lookup. Any other
				// id, including -1 from a null, is mapped under table_type 5. For example, parent
				// server id 17 mapped to local 4 stores parent_id 4, while an unmapped 17 returns
				// ro.
				int labelIdv1 = -1;
				if (!ro.isNull(0)) {
					labelIdv1 = ro.getInt(0);
				}

				if (labelIdv1 != 0){
					labelIdv1 = VersionTable.getVersionId(labelIdv1, 5, db);
					if (labelIdv1 == -1) {
						System.out.println("### [LabelsV1new] labelLocalId not founded "+ ro.toString());
						return ro;
					}

					values.put("parent_id", labelIdv1);
				}

				// Reached with 0 when the server sent 0 as parent, so the stored parent_id stays 0
				// for top-level labels.
				if (labelIdv1 == 0){
					values.put("parent_id", 0);
				}

				int localId = VersionTable.getVersionId(serverId, getTableType(), db);

				if (localId == -1) {
					// first we must make sure record isn't deleted on local db
					boolean deletedOnLocal = SyncManager.deleteIfLocal(globalId,
							deviceId, serverId, getTableType(), version,
							getTableName());

					if (deletedOnLocal) {
						//delete on local happened and row was deleted!
					} else {
						long newLocalId = db.insert(tableName, null, values);
						if (serverId == 2773) {
							System.out.println("### [LabelsV1new] label 2773 added by id "+ newLocalId);
						}
						// insert new label at parent
						if (!values.containsKey("_order")
								|| values.getAsString("_order") == null || values.getAsInteger("_order") == 0) {
							// With no order, or an order of 0, the new label's _order is set to
							// its own _id. For example, a label inserted as _id 42 gets _order 42.
							String setOrder = "update labels set _order = " + newLocalId + " where _id = " + newLocalId;
							db.execSQL(setOrder);
						}
						VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
					}
				} else {
					String where = "_id" + " = " + localId;
					db.update(tableName, values, where, null);
				}
			}
				break;
			case 2: {
				ContentValues values = new ContentValues();

				// runningId is reused: first the label server id mapped under type 5, then the
				// note server id mapped under type 1. Either one failing returns null before any
				// write.
				int runningId = -1;
				if (!ro.isNull(0))
					runningId = ro.getInt(0);
				runningId = VersionTable.getVersionId(runningId, 5, db);
				if (runningId == -1){
					System.out.println("### [NotesLabelsV1new] labelLocalId not founded  "+ ro.toString());
					return null;
				}
				values.put("label_id", runningId);
				runningId = -1;
				if (!ro.isNull(1))
					runningId = ro.getInt(1);
				runningId = VersionTable.getVersionId(runningId, 1, db);
				if (runningId == -1){
					return null;
				}
				values.put("note_id", runningId);

				int localId = VersionTable.getVersionId(serverId, getTableType(), db);

				if (localId == -1) {
					boolean deletedOnLocal = SyncManager.deleteIfLocal(globalId, deviceId,
							serverId, getTableType(), version, getTableName());
					if (deletedOnLocal) {

					} else {
						long newLocalId = db.insert(tableName, null, values);
						VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
					}
				} else {
					String where = "_id" + " = " + localId;
					db.update(tableName, values, where, null);
				}
			}
				break;
			default: {
				ContentValues values = new ContentValues();

				// ro holds up to five values in this order, with no leading id column, unlike the
				// other branches.
				String[] columns = new String[] {
						"date",
						"last_modified_date",
						"title",
						"body",
						"_order"
				};
				for (int i = 0; i < ro.length(); i++) {
					String v = null;
					if (!ro.isNull(i)) {
						v = ro.getString(i);
					}
					values.put(columns[i], v);
				}

				// Search copies of title and body: HTML markup is dropped through Jsoup's text(),
				// then passed through the TextNormalizer methods and trimmed. A null title or body
				// gives an empty string.
				String titleNormalized = values.getAsString("title");
				if (titleNormalized == null)
					titleNormalized = "";
				titleNormalized = Jsoup.parse(titleNormalized).text();
				titleNormalized = TextNormalizer.keepValidChars(titleNormalized);
				titleNormalized = TextNormalizer.normalizeArabicLetters(titleNormalized).trim();
				String bodyNormalized = values.getAsString("body");
				if (bodyNormalized == null)
					bodyNormalized = "";
				bodyNormalized = Jsoup.parse(bodyNormalized).text();
				bodyNormalized = TextNormalizer.keepValidChars(bodyNormalized);
				bodyNormalized = TextNormalizer.normalizeArabicLetters(bodyNormalized).trim();
				values.put("title_normalized", titleNormalized);
				values.put("body_normalized", bodyNormalized);

				int localId = -1;
				// Holds the modified flag of the versions row; it is read only for the log line in
				// the update branch.
				int[] modifiedValue = new int[] {0};

				// Reads versions directly instead of calling getVersionId so that both the local
				// id and the modified flag come from one query. The query is built only from ints.
				Cursor cursor = db.rawQuery("select id, modified from versions where server_id = " + serverId + " and table_type = " + getTableType(), null);
				if (cursor.moveToFirst()) {
					localId = cursor.getInt(0);
					modifiedValue[0] = cursor.getInt(1);
				}
				cursor.close();

				if (localId == -1) {
					boolean deletedOnLocal = SyncManager.deleteIfLocal(globalId, deviceId,
							serverId, getTableType(), version,
							getTableName());
					if (deletedOnLocal) {
						//delete on local happened and row was deleted!
					} else {
						long newLocalId = db.insert(tableName, null, values);
						VersionTable.insertVersion(getTableType(), newLocalId, serverId, version);
					}
				} else {
					String where = "_id" + " = " + localId;
					if (modifiedValue[0] == 1 ) System.out.println("### synv notes modified[0] = " + modifiedValue[0] + " title = " + values.getAsString("title"));

					db.update(tableName, values, where, null);
				}
			}
				break;
		}

		// Applied rows and the skipped link rows both end here with null.
		return null;
	}
	//tableType 5 - labels
	//tableType 6 - notes_labels

	@Override
	public String getTableName() {
		// Every branch returns the same field, so the result depends only on what the constructor
		// chose.
		switch (type) {
			case 1:
				return tableName;
			case 2:
				return tableName;
			default:
				return tableName;
		}
	}
	
	@Override
	public int getTableType() {
		// Codes match the table_type values used in the versions joins of queryVersions: 0
		// highlight, 5 labels, 6 note-labels, and 1 for notes and any other type.
		switch (type) {
			case 0:
				return 0;
			case 1:
				return 5;
			case 2:
				return 6;
			default:
				return 1;
		}
	}

	@Override
	public int getGlobalIdColumn() {
		// Returns -1 for every type.
		return -1;
	}

	@Override
	public void deleteRows(SQLiteDatabase db, JSONArray ro, int version) {
		// All three branches run the same loop on this instance's table and type code. ro is a
		// list of server ids; each one is mapped to its local _id, and that row and then its
		// version mapping are deleted.
		switch (type) {
			case 1:
				for (int i = 0; i < ro.length(); i++) {
					try {
						int runningId = ro.getInt(i);
						int localId = VersionTable.getVersionId(runningId, getTableType(), db);
						db.execSQL("delete from " + this.tableName + " where _id = " + localId);
						VersionTable.deleteVersion(runningId, getTableType());
					} catch (JSONException e) {
						// An entry that is not an int is logged and skipped, and the loop goes on
						// with the next id.
						e.printStackTrace();
					}
				}
				break;
			case 2:
				for (int i = 0; i < ro.length(); i++) {
					try {
						int runningId = ro.getInt(i);
						int localId = VersionTable.getVersionId(runningId, getTableType(), db);
						db.execSQL("delete from " + this.tableName + " where _id = " + localId);
						VersionTable.deleteVersion(runningId, getTableType());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				for (int i = 0; i < ro.length(); i++) {
					try {
						int runningId = ro.getInt(i);
						int localId = VersionTable.getVersionId(runningId, getTableType(), db);
						db.execSQL("delete from " + this.tableName + " where _id = " + localId);
						VersionTable.deleteVersion(runningId, getTableType());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	public Cursor queryVersions(SQLiteDatabase xdb) {

		// Each query's columns are the modified flag, a constant 1, the version, and the server
		// id. For a row that has never synced, that id is the negated local _id, so a never-synced
		// label with _id 9 reports -9. Reference and data columns follow.
		String magicQuery;

		switch (type) {
			case 1:
				// First part: changed or never-synced labels whose parent already has a server id,
				// with the parent sent by server id. Second part: top-level labels with parent_id
				// 0. Third part: labels deleted locally, with versions.modified = 2, padded with
				// nulls.
				magicQuery =
						"select v.modified, 1 as queryVersion, v.version, " +
								"ifnull(v.server_id, -1 * h._id), " +
								"v2.server_id, " +
								"h.name, " +
								"h.date, " +
								"h._order " +
								"from " +
								"labels h left join versions v on h._id = v.id and v.table_type = 5 " +
								"inner join versions v2 on h.parent_id = v2.id and v2.table_type = 5 and v2.server_id is not null " +
								"where v.modified > 0 or v.version is null " +


								"union all " +
								"select v.modified, 1 as queryVersion, v.version, " +
								"ifnull(v.server_id, -1 * h._id), " +
								"h.parent_id, " +
								"h.name, " +
								"h.date, " +
								"h._order " +
								"from " +
								"labels h left join versions v on h._id = v.id and v.table_type = 5 " +
								"where h.parent_id = 0 and (v.modified > 0 or v.version is null) " +

								"union all " +
								"select 2, 1, version,  " +
								"ifnull(server_id, -1 * id), null, null, null, null from versions where modified = 2 and table_type = 5";
				break;
			case 2:
				// A link is listed only when both its label and its note already have server ids;
				// the deleted links follow, with their two reference columns as null.
				magicQuery =
						"select v.modified, 1 as queryVersion, v.version, " +
								"ifnull(v.server_id, -1 * h._id), " +
								"v2.server_id, " +
								"v3.server_id " +
								"from " +
								tableName + " h left join versions v on h._id = v.id and v.table_type = 6 " +
								"inner join versions v2 on h.label_id = v2.id and v2.table_type = 5 and v2.server_id is not null " +
								"inner join versions v3 on h.note_id = v3.id and v3.table_type = 1 and v3.server_id is not null " +
								"where v.modified > 0 or v.version is null " +

								"union all " +
								"select 2, 1, version,  " +
								"ifnull(server_id, -1 * id), " +
								"null, null from versions where modified = 2 and table_type = 6";
				break;
			default:
				// Notes need no reference join, so every changed or never-synced note is listed,
				// followed by deleted notes padded with five nulls.
				magicQuery =
							"select v.modified, 1 as queryVersion, v.version, " +
								"ifnull(v.server_id, -1 * h._id), " +
								"h.date, " +
								"h.last_modified_date, " +
								"h.title, " +
								"h.body, " +
								"h._order " +
							"from " +
							"notes h left join versions v on h._id = v.id and v.table_type = 1 " +
							"where v.modified > 0 or version is null " +

							"union all " +
							"select 2, 1, version,  " +
							"ifnull(server_id, -1 * id), " +
							"null, null, null, null, null from versions where modified = 2 and table_type = 1";
				break;
			// Listed after default, but Java still picks this label for type 0; the order of the
			// case labels does not matter.
			case 0:
				// A highlight is listed only when its book already has a server id, which is sent
				// in the fifth column; deleted highlights follow, padded to the same column count.
				magicQuery =
						"select v.modified, 1 as queryVersion, v.version, " +
								"ifnull(v.server_id, -1 * h._id), " +
								"v2.server_id, " +
								"h.start_index, " +
								"h.block_number, " +
								"h.end_index, " +
								"h.color, " +
								"h.description_title, " +
								"h.description_text, " +
								"h.note, " +
								"h.page_in_book," +
								"h.ref, " +
								"h.related_id , " +
								"h.book_number " +
								"from " +
								"highlight h left join versions v on h._id = v.id and v.table_type = 0 " +
								"inner join versions v2 on h.book_id = v2.id and v2.table_type = 3 and v2.server_id is not null " +
								"where v.modified > 0 or v.version is null " +

								"union all " +
								"select 2, 1, version,  " +
								"ifnull(server_id, -1 * id), " +
								"null, null, null, null, null, null, null, null, null, null, null, null from versions where modified = 2 and table_type = 0";
				break;
		}
		// The caller gets an open cursor and is responsible for closing it.
		Cursor res = xdb.rawQuery(magicQuery, null);
		return res;
	}

}
