/*
 * Holds one library book's metadata, reading position and user order, and offers two static
 * helpers that write user order to the books table through LibraryDatabase. Entries come from
 * several constructors, one of them reading columns 0 to 7 of a cursor, and every constructor
 * first sets the same reading-state defaults. resetUserOrder gives unordered rows an order, and
 * reorderBooks redistributes orders after items move in a list. Both mark the changed rows pending
 * with SyncManager, and reorderBooks then starts a sync for BookChangeEvent. equals and hashCode
 * depend only on id.
 */
package app.book;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.sync.BookChangeEvent;
import app.sync.SyncManager;

import com.valrovo.books.BookListDragableFragment;
import com.valrovo.reader.MyApplication;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookEntry implements Serializable {

    /**
     * readerPage, readerPos, isFirstPage, isLastPage and lastReadTime form the reading state.
     * Every constructor sets them to -1, 0, true, false and the current time, and setReaderInfo
     * replaces them together.
     */
    public int readerPage;
    public int readerPos;
    public int bookNumber;
    public int version, onlineVersion;
    public int buildVersion;
    public int subjectOne;
    public int subjectTwo;
    public int subjectThree;
    public boolean isFirstPage;
    public boolean isLastPage;
    public boolean isFavorite;
    public long id;
    public long lastReadTime;
    public String title;
    public String author;
    public String year;
    public String source;
    public String fileName;
    public String lang;
    private String dirPath;
    private String picPath;
    /**
     * reorderBooks reads and rewrites this through each BookItem's book, since there is no getter
     * or setter.
     */
    private int userOrder;
    public Drawable cover;

    public BookEntry() {
        this.isFirstPage = true;
        this.isLastPage = false;
        this.readerPage = -1;
        this.readerPos = 0;
        this.lastReadTime = System.currentTimeMillis();
    }

    /**
     * Full constructor: fills every field except cover, with isFavorite given as an int flag.
     */
    public BookEntry(long id, String title, String author, String year,
                     String dirPath, String picPath, int bookNumber,
                     int subjectOne, int subjectTwo, int subjectThree,
                     String source, int version, int onlineVersion,
                     String fileName, String lang, int isFavorite,
                     int buildVersion, int userOrder) {
        this.isFirstPage = true;
        this.isLastPage = false;
        this.readerPage = -1;
        this.readerPos = 0;
        this.lastReadTime = System.currentTimeMillis();
        this.lang = lang;
        this.id = id;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subjectOne = subjectOne;
        this.subjectTwo = subjectTwo;
        this.subjectThree = subjectThree;
        this.source = source;
        this.version = version;
        this.onlineVersion = onlineVersion;
        this.fileName = fileName;
        // Any nonzero isFavorite counts as true.
        this.isFavorite = isFavorite != 0;
        this.buildVersion = buildVersion;
        this.userOrder = userOrder;
    }

    /**
     * Builds an entry with no id, so id stays 0. A null version string gives version 1; any other
     * string is parsed, so "3" gives 3 and a non-numeric value throws NumberFormatException.
     */
    public BookEntry(String title, String author, String year,
                     String dirPath, String picPath, int bookNumber,
                     int subjectOne, int subjectTwo, int subjectThree,
                     String source, String version, String lang,
                     int buildVersion) {
        this.isFirstPage = true;
        this.isLastPage = false;
        this.readerPage = -1;
        this.readerPos = 0;
        this.lastReadTime = System.currentTimeMillis();
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subjectOne = subjectOne;
        this.subjectTwo = subjectTwo;
        this.subjectThree = subjectThree;
        this.source = source;
        this.version = version != null ? Integer.parseInt(version) : 1;
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    /**
     * The cursor must be on a row whose columns 0 to 7 are id, title, dir path, pic path, book
     * number, author, source and year. Subjects, versions, lang, fileName and userOrder keep their
     * defaults of 0 or null.
     */
    public BookEntry(Cursor c) {
        this.isFirstPage = true;
        this.isLastPage = false;
        this.readerPage = -1;
        this.readerPos = 0;
        this.lastReadTime = System.currentTimeMillis();
        this.id = c.getLong(0);
        this.title = c.getString(1);
        this.dirPath = c.getString(2);
        this.picPath = c.getString(3);
        this.bookNumber = c.getInt(4);
        this.author = c.getString(5);
        this.source = c.getString(6);
        this.year = c.getString(7);
    }

    /**
     * Leaves onlineVersion, fileName, isFavorite and userOrder at 0, null or false.
     */
    public BookEntry(long id, String title, String author, String year,
                     String dirPath, String picPath, int bookNumber,
                     int subjectOne, int subjectTwo, int subjectThree,
                     String source, int version, String lang, int buildVersion) {
        this.isFirstPage = true;
        this.isLastPage = false;
        this.readerPage = -1;
        this.readerPos = 0;
        this.lastReadTime = System.currentTimeMillis();
        this.id = id;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subjectOne = subjectOne;
        this.subjectTwo = subjectTwo;
        this.subjectThree = subjectThree;
        this.source = source;
        this.version = version;
        this.lang = lang;
        this.buildVersion = buildVersion;
    }

    /**
     * Both path getters turn null into an empty string, so callers such as isPicMissing need no
     * null check.
     */
    public String getDirPath() {
        return (dirPath == null ? "" : dirPath);
    }

    public String getPicPath() {
        return (picPath == null ? "" : picPath);
    }

    /**
     * Every language counts as right-to-left except en, az, id and zh, compared after lowercasing:
     * "EN" gives false and "ar" gives true. An empty or null lang is first overwritten with "fa"
     * in the field itself, so this call can change the entry.
     */
    public boolean isRtlLanguage() {
        if (TextUtils.isEmpty(lang))
            lang = "fa";
        if ("en".equals(lang.toLowerCase()) || "az".equals(lang.toLowerCase())
                || "id".equals(lang.toLowerCase()) || "zh".equals(lang.toLowerCase()))
            return false;
        return true;
    }

    public boolean isPicMissing() {
        // Going through getPicPath avoids passing null to the File constructor, which would throw.
        return !new File(getPicPath()).exists();
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    /**
     * Any nonzero isFirst or isLast means true.
     */
    public void setReaderInfo(int isFirst, int isLast, int page, int pos,
                              long lasttime) {
        this.isFirstPage = isFirst != 0;
        this.isLastPage = isLast != 0;
        this.readerPage = page;
        this.readerPos = pos;
        this.lastReadTime = lasttime;
    }

    @Override
    public String toString() {
        return "[BookEntry] id: " + id + " title: " + title + " author: "
                + author + " year: " + year + " dir path: " + dirPath
                + " pic path: " + picPath + " bookNumber: " + bookNumber
                + " this.readerinfoIsFirst: " + isFirstPage
                + " this.readerinfoIsLast : " + isLastPage
                + " this.readerinfoPage   : " + readerPage
                + " this.readerinfoPos    : " + readerPos
                + " lastReadTime          : " + lastReadTime
                + " subject               : " + subjectOne
                + " subject               : " + subjectTwo
                + " subject               : " + subjectThree
                + " Version: " + version + " onlineVersion: " + onlineVersion
                + " lang: " + lang + " buildVersion: " + buildVersion;
    }

    @Override
    public boolean equals(Object o) {
        try {
            if (((BookEntry) o).id == this.id) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only id, so it stays consistent with equals.
        return Long.hashCode(id);
    }

    /**
     * Gives each book whose user_order is 0 or null a value one above the largest user_order among
     * the other rows: with 1, 2 and 5 elsewhere, a new row gets 6. The cursor is read and closed
     * before the update, so the pending marks cover the rows that the update's where clause
     * selects.
     */
    public static void resetUserOrder() {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        // The rows about to get an order are marked pending for sync.
        Cursor c = db.rawQuery("select _id from books where user_order = 0 or user_order is null", null);
        // Each selected id is marked pending with code 3, the same code reorderBooks uses.
        if (c.moveToFirst()) {
            do {
                SyncManager.getInstance().markPending(
                        MyApplication.context, 3, c.getInt(0)
                );
            } while (c.moveToNext());
        }
        c.close();
        db.execSQL(
                "update books set user_order = (select ifnull(max(user_order),0)+1 from books as b where b._id != books._id) " +
                        "where user_order = 0 or user_order is null"
        );
    }

    /**
     * Reassigns user orders over the list positions between from and to, in either direction.
     * Those items keep the same set of order values, now in descending order by position: if
     * positions 2 to 4 hold 5, 9 and 7, they end up with 9, 7 and 5. Both bounds must be valid
     * indexes into books.
     */
    public static void reorderBooks(List<BookListDragableFragment.BookItem> books, int from, int to) {
        SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
        final List<Integer> sortedUserOrderList = new ArrayList<Integer>();
        int _min = Math.min(from, to);
        int _max = Math.max(from, to);
        for (int i = _min; i <= _max; i++) {
            BookListDragableFragment.BookItem _book = books.get(i);
            sortedUserOrderList.add(_book.book.userOrder);
        }
        // Sorting ascending and then reversing gives descending order.
        Collections.sort(sortedUserOrderList);
        Collections.reverse(sortedUserOrderList);
        for (int i = _min; i <= _max; i++) {
            BookListDragableFragment.BookItem _book = books.get(i);
            _book.book.userOrder = sortedUserOrderList.get(i - _min);
            // Each book is written and marked pending one at a time, and a single sync for
            // BookChangeEvent follows the loop.
            db.execSQL("update books set user_order = " + _book.book.userOrder + " where _id = " + _book.book.id);
            SyncManager.getInstance().markPending(
                    MyApplication.context, 3, (int) _book.book.id
            );
        }
        SyncManager.getInstance().syncClass(BookChangeEvent.class.getName());
    }

}
