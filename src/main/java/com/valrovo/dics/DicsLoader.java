package com.valrovo.dics;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

import app.book.LibraryDatabase;
import rx.Observable;

/**
 * Adds a downloaded dictionary file to the dictionaries table (active, named after the file).
 */
public class DicsLoader {

    /** Emits the path once the dictionary is listed; fails when the file is missing. */
    public static Observable<String> load(final String path) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                File file = new File(path);
                if (!file.isFile())
                    throw new FileNotFoundException(path);
                SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
                db.delete("dictionaries", "db_path = ?", new String[]{path});
                ContentValues values = new ContentValues();
                values.put("name", file.getName());
                values.put("db_path", path);
                values.put("active", 1);
                db.insert("dictionaries", null, values);
                return path;
            }
        });
    }

    /** Whether a dictionary file has been listed. */
    public static boolean isLoaded(String path) {
        return android.database.DatabaseUtils.queryNumEntries(LibraryDatabase.getInstance().getDatabase(),
                "dictionaries", "db_path = ?", new String[]{path}) > 0;
    }
}
