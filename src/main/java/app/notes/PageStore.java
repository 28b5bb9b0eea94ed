/*
 * Loads a book's page index into the pages table once and reports whether it is there. importPages
 * checks hasPages first. If the table is empty, it decrypts the book's pages.xml next to the
 * original, parses the result with PageRecordWriter inserting one row per page, and commits only
 * when every step succeeds. Both constructors use the shared LibraryDatabase: one is given the
 * book, the other looks it up by number.
 */
package app.notes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.book2.PageInfo;
import app.crypto.FileSink;

import java.io.File;

public class PageStore {
    final LibraryDatabase db;
    final BookEntry book;

    /**
     * Row view of pages. fromCursor needs a cursor already on a row that has every column it
     * names, since a missing column makes getInt fail.
     */
    public static class PageEntity {
        public static PageEntity fromCursor(Cursor cursor) {
            PageEntity page = new PageEntity();
            cursor.getInt(cursor.getColumnIndex("_id"));
            page.bookNumber = cursor.getInt(cursor.getColumnIndex("book_number"));
            cursor.getInt(cursor.getColumnIndex("type"));
            page.page = cursor.getInt(cursor.getColumnIndex("page"));
            page.volume = cursor.getInt(cursor.getColumnIndex("volume"));
            page.start = cursor.getInt(cursor.getColumnIndex("start"));
            cursor.getInt(cursor.getColumnIndex("end"));
            return page;
        }

        public int bookNumber;
        public int page;
        public int volume;
        public int start;

        @Override
        public String toString() {
            return String.format("###[PageModelEntity] page = %s, title = %s, start = %s", page, volume, start);
        }
    }

    public static class PageSelection {
        public int startPage;
        public int endPage;
        public PageEntity entity;
    }

    public PageStore(BookEntry book) {
        this.db = LibraryDatabase.getInstance();
        this.book = book;
    }

    public PageStore(String dir) {
        this.db = LibraryDatabase.getInstance();
        this.book = db.getBookByNumber(dir);
    }

    public boolean hasPages() {
        // Counts only this book's rows. A cursor with no first row counts as none, and the cursor
        // is closed before returning.
        Cursor cursor = db.getDatabase().rawQuery("select count(*) from pages where book_number = " + book.bookNumber, null);
        boolean has = false;
        if (cursor.moveToFirst()) {
            has = cursor.getInt(0) > 0;
        }
        cursor.close();
        return has;
    }

    /**
     * On the first call this decrypts pages.xml to pages-dec.xml, parses it and inserts every page
     * in one transaction. Both the success path and the already-imported path call onNext("") and then
     * onCompleted(). Failures go to onError.
     */
    public rx.Observable<String> importPages() {
        return rx.Observable.create(new rx.Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                rx.Observer emitter = (rx.Subscriber) subscriber;
                if (hasPages()) {
                    emitter.onNext("");
                    emitter.onCompleted();
                } else {
                    File pagesFile = new File(book.getDirPath() + "/pages.xml");
                    // A missing file is reported through onError rather than thrown, before any
                    // transaction is opened.
                    if (!pagesFile.exists()) {
                        emitter.onError(new Exception("pages.xml file not exist"));
                        return;
                    }
                    SQLiteDatabase sqlDb = db.getDatabase();
                    FileSink fileSink = new FileSink("<PAGES_FILE_KEY>".getBytes());
                    try {
                        sqlDb.beginTransaction();
                        fileSink.decrypt(book.getDirPath() + "/pages.xml", book.getDirPath() + "/pages-dec.xml");
                        // The counter starts at 1, so pages whose type holds no number are
                        // numbered 1, 2, 3 in parse order.
                        int[] counter = new int[] { 1 };
                        PageInfo parser = new PageInfo();
                        parser.parse(book.getDirPath() + "/pages-dec.xml", new PageRecordWriter(PageStore.this, counter));
                        // Only the parser needs the decrypted copy, so it is removed once parsing
                        // returns and before the commit.
                        new File(book.getDirPath() + "/pages-dec.xml").delete();
                        sqlDb.setTransactionSuccessful();
                        sqlDb.endTransaction();
                        emitter.onNext("");
                        emitter.onCompleted();
                    } catch (Exception ex) {
                        // Ending without setTransactionSuccessful rolls back every row inserted so
                        // far. A failed import therefore leaves hasPages false, and the next
                        // subscription tries again. The check skips endTransaction when
                        // beginTransaction itself threw.
                        if (sqlDb.inTransaction()) {
                            sqlDb.endTransaction();
                        }
                        emitter.onError(ex);
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
