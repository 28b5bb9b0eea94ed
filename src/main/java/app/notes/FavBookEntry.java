/*
 * Records links between a book and another book in the fav_books table, and removes them. addToDb
 * inserts one pair unless that exact pair is already stored, and deleteByBook removes every row in
 * which a book appears on either side. Both ask SyncManager to sync SearchChangeEvent after
 * writing.
 */
package app.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.LibraryDatabase;
import app.sync.SearchChangeEvent;
import app.sync.SyncManager;

import com.valrovo.reader.MyApplication;

public class FavBookEntry {
	public long bookId;
	public long favBookId;
	private long insertedId;

	public FavBookEntry(long bookId, long favBookId) {
		this.bookId = bookId;
		this.favBookId = favBookId;
	}

	/**
	 * Returns false without inserting or syncing when the same (bookId, favBookId) pair already
	 * exists. The reverse pair counts as a different row.
	 */
	public boolean addToDb(Context context) {
		LibraryDatabase libraryDatabase = LibraryDatabase.getInstanceWithContext(context);
		SQLiteDatabase database = libraryDatabase.getDatabase();
		Cursor cursor = database.rawQuery("select count(*) from fav_books where book_id = ? and fav_book = ?", new String[] { bookId + "", favBookId + "" });

		if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
			cursor.close();
			System.out.println("### added before");
			return false;
		}
		cursor.close();

		ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("fav_book", favBookId);
		// insertedId keeps the new row id, or -1 if SQLiteDatabase.insert fails; true is returned
		// either way.
		insertedId = database.insert("fav_books", null, values);
		System.out.println("###[FavBookEntry] addToDb id = " + insertedId + " " + this);

		SyncManager.getInstance().syncClass(SearchChangeEvent.class.getName());
		return true;
	}

	@Override
	public String toString() {
		return String.format("[FavBookEntry] bookId = %s, bookFav = %s ", bookId, favBookId);
	}

	public static void deleteByBook(long book_id) {
		LibraryDatabase libraryDatabase = LibraryDatabase.getInstance();
		SQLiteDatabase database = libraryDatabase.getDatabase();
		Cursor cursor = database.rawQuery("select _id from fav_books where book_id = " + book_id + " or fav_book = " + book_id, null);
		if (cursor.moveToFirst()) {

			// Each matching row id is passed to SyncManager.markDirty before the delete below,
			// while the ids can still be read from the table.
			do {
				SyncManager.markDirty(MyApplication.context, 2, cursor.getInt(0));
				cursor.getString(0);

			} while (cursor.moveToNext());
		}
		cursor.close();
		database.execSQL("delete from fav_books where book_id = " + book_id + " or fav_book = " + book_id);
		SyncManager.getInstance().syncClass(SearchChangeEvent.class.getName());
	}

}
