package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import app.book.LibraryDatabase;

/**
 * Tables the reader keeps per book: links (the book's internal links, LinkLoader; ref_book_title is
 * the column upgrade step 82 clears) beside the line_info cache that LibraryDatabase creates.
 * Upgrade step 83 drops links: the reader creates it again before LinkLoader imports.
 */
public class ReaderTables {

    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS links(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, book_number INTEGER, page INTEGER, type INTEGER, volume INTEGER, ref_book_title TEXT)");
    }

    /**
     * Drops the reader's cached line layout of a deleted book.
     */
    public static void deleteBookData(long bookId) {
        LibraryDatabase.getInstance().getDatabase().delete("line_info", "book_id = ?", new String[] { String.valueOf(bookId) });
    }
}
