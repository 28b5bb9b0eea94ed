/*
 * Imports a book's cross-reference links from the links.json file in the book's directory into the
 * links table. createLoadTask wraps the import in an Observable that emits one empty string and
 * completes, or reports the exception through onError. hasLinks decides whether the import is
 * skipped. LinkModel is a separate holder for one link target with its book, page, volume and
 * type.
 */
package app.notes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

import com.valrovo.reader.gui.logic.BookListData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinkLoader {

    /**
     * Taken once at construction from LibraryDatabase.getInstance, and used for the transaction in
     * createLoadTask.
     */
    private final LibraryDatabase database = LibraryDatabase.getInstance();
    private final BookEntry bookInfo;

    public LinkLoader(BookEntry bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * Returns true, meaning nothing to import, when links.json is missing. Otherwise it returns
     * true only if the links table already has a row whose book_number equals this book's
     * bookNumber.
     */
    public boolean hasLinks() {

        final File file = new File(bookInfo.getDirPath(), "links.json");
        if (!file.exists()) {
            return true;
        }

        LibraryDatabase libraryDatabase = LibraryDatabase.getInstance();
        SQLiteDatabase sqLiteDatabase = libraryDatabase.getDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select count(*) from links where book_number = " + bookInfo.bookNumber, null);

        boolean has = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return has;
    }

    public Observable createLoadTask() {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object subscriber) {
                final Observer callback = (Subscriber) subscriber;

                if (LinkLoader.this.hasLinks()) {
                    callback.onNext("");
                    callback.onCompleted();
                    return;
                }

                BufferedReader reader = null;
                try {

                    final SQLiteDatabase database = LinkLoader.this.database.getDatabase();
                    // All inserts share one transaction, so the rows of the whole file are
                    // committed together or not at all.
                    database.beginTransaction();
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(bookInfo.getDirPath(), "links.json"))));
                    String line;

                    // Each line is one JSON object with an id and a books array, and every element
                    // of books becomes one row carrying that id. For example, a line with id 7 and
                    // two books adds two rows with id 7.
                    while ((line = reader.readLine()) != null) {
                        final JSONObject object = new JSONObject(line);
                        final int id = object.getInt("id");
                        final JSONArray entries = object.getJSONArray("books");

                        for (int i = 0; i < entries.length(); i++) {

                            JSONObject entry = entries.getJSONObject(i);
                            int type = entry.getInt("type");
                            int book_number = entry.getInt("book_number");
                            int volume = entry.getInt("volume");
                            int page = entry.getInt("page");

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("id", id);
                            contentValues.put("book_number", book_number);
                            contentValues.put("page", page);
                            contentValues.put("type", type);
                            contentValues.put("volume", volume);

                            database.insert("links", null, contentValues);
                        }
                    }

                    reader.close();
                    // setTransactionSuccessful must come before endTransaction; without it,
                    // endTransaction rolls back every insert.
                    database.setTransactionSuccessful();
                    database.endTransaction();

                    callback.onNext("");
                    callback.onCompleted();

                } catch (Exception e) {
                    // The open transaction is rolled back and the file closed. On an exception only
                    // onError is called; onCompleted is not.
                    if (LinkLoader.this.database.getDatabase().inTransaction()) {
                        LinkLoader.this.database.getDatabase().endTransaction();
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException ignored) {
                    }
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * toString reads book.title, so book must be set before toString is called.
     */
    public static class LinkModel {
        public BookListData.BookItem book;
        public int page;
        public int volume;
        public int type;

        @Override
        public String toString() {
            return String.format("[LinkModelEntity] title = %s, page = %s", book.title, page);
        }
    }
}
