package com.valrovo.reader.gui.logic;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.book2.BookInfo;
import app.book2.FileUtils;

import java.io.File;

/**
 * Adds an unpacked book folder (out.xml, bookinfo.xml, toc.xml, pic) to the library, in place of an earlier copy
 * of the same book number.
 */
public class BookImporter {

    /**
     * Returns the added book, or null when the folder's bookinfo.xml cannot be read.
     */
    public static BookEntry importBook(File folder) {
        try {
            BookInfo info = BookInfo.parse(FileUtils.readFileBytes(new File(folder, "bookinfo.xml").getPath())).get(0);
            BookEntry book = new BookEntry(info.title, info.author, info.year, folder.getPath(),
                    new File(folder, "pic").getPath(), info.bookNumber, -1, -1, -1, info.description,
                    info.version, info.language, info.buildVersion);
            BookEntry old = LibraryDatabase.getInstance().getBookByNumber(info.bookNumber + "");
            if (old != null)
                LibraryDatabase.getInstance().deleteBook(old.id, old.bookNumber, false);
            LibraryDatabase.getInstance().addBook(book, false);
            return book;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
