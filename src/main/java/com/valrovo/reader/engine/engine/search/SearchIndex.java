package com.valrovo.reader.engine.engine.search;

import app.book.LibraryDatabase;

/**
 * The full-text search index of installed books: one row per indexed text block.
 */
public class SearchIndex {

    public static final String CREATE_SQL = "CREATE TABLE search_index(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, block_number INTEGER, text TEXT)";

    public static void deleteForBook(int bookNumber) {
        LibraryDatabase.getInstance().getDatabase().delete("search_index", "book_number = ?", new String[] { String.valueOf(bookNumber) });
    }
}
