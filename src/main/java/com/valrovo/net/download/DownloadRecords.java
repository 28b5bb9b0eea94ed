/*
 * Stores download records in an SQLite table of their own and keeps an in-memory mirror of it. The
 * lazy singleton loads every row once, oldest first, and after that each add, status save and
 * removal writes to both the list and the table under the object's lock. Two listener lists
 * separate book downloads from audio downloads. getDownloads and getListeners hand out copies, so
 * callers can iterate them while the lists change.
 */
package com.valrovo.net.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.liulishuo.filedownloader.FileDownloadListener;
import com.valrovo.reader.MyApplication;

import java.util.ArrayList;
import java.util.List;

import model.DownloadItem;

/**
 * The download records, kept in their own table (database "download_records"), and the
 * listeners that hear every book download, or every audio download.
 */
public class DownloadRecords extends SQLiteOpenHelper {
    private static DownloadRecords instance;
    /**
     * The mirror of the table; every change below writes both this list and the table.
     */
    private final List<DownloadItem> downloads = new ArrayList<>();
    private final List<FileDownloadListener> listeners = new ArrayList<>();
    private final List<FileDownloadListener> audioListeners = new ArrayList<>();

    private DownloadRecords(Context context) {
        super(context, "download_records", null, 1);
        // getReadableDatabase runs onCreate on first use, so the table exists before this query.
        // Rows come oldest first by added.
        Cursor c = getReadableDatabase().rawQuery("select id, title, subtitle, url, book_number, version, path, type, status, book_id, resource_id from downloads order by added", null);
        while (c.moveToNext()) {
            DownloadItem item = new DownloadItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7));
            item.status = c.getInt(8);
            item.setResource(c.getString(9), c.getString(10));
            downloads.add(item);
        }
        c.close();
    }

    /**
     * Built on the application context, so the instance is not tied to any activity.
     */
    public static synchronized DownloadRecords getInstance() {
        if (instance == null)
            instance = new DownloadRecords(MyApplication.context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads(id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, url TEXT, book_number TEXT, version TEXT, path TEXT, type INTEGER, status INTEGER, book_id TEXT, resource_id TEXT, added INTEGER)");
    }

    /**
     * Version 1, so there are no upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A copy: callers may remove from it while they remove downloads here.
     */
    public synchronized List<DownloadItem> getDownloads() {
        return new ArrayList<>(downloads);
    }

    /** Adds the record, or replaces the one with the same id (which keeps its type). */
    public synchronized void addDownload(DownloadItem item) {
        // Matched by id. The replacement takes the old record's type, book id and resource id, and
        // its place in the list, so overwriting cannot turn an audio track into a book.
        DownloadItem old = getRecord(item.getId());
        if (old != null) {
            item.type = old.type;
            item.setResource(old.getBookId(), old.getResourceId());
            downloads.set(downloads.indexOf(old), item);
        } else {
            downloads.add(item);
        }
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("subtitle", item.getSubtitle());
        values.put("url", item.getUrl());
        values.put("book_number", item.getBookNumber());
        values.put("version", item.getVersion());
        values.put("path", item.getPath());
        values.put("type", item.type);
        values.put("status", item.status);
        values.put("book_id", item.getBookId());
        values.put("resource_id", item.getResourceId());
        // added is reset on every write, so in the next load a replaced record sorts as newest,
        // while in memory it keeps its old place.
        values.put("added", System.currentTimeMillis());
        // CONFLICT_REPLACE overwrites an existing row with the same id instead of failing.
        getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the record's status. */
    public synchronized void save(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("status", item.status);
        // Only the status column is written. If no row has this id, nothing changes.
        getWritableDatabase().update("downloads", values, "id = ?", new String[]{item.getId() + ""});
    }

    public synchronized void removeDownload(DownloadItem item) {
        downloads.remove(item);
        getWritableDatabase().delete("downloads", "id = ?", new String[]{item.getId() + ""});
    }

    public synchronized DownloadItem findItem(String bookNumber) {
        for (DownloadItem item : downloads)
            if (bookNumber != null && bookNumber.equals(item.getBookNumber()) && !isTrack(item))
                return item;
        return null;
    }

    /** A book's audio track (DownloadManager.startDownload(AudioResource, ...)); the audio list shows it, by task id. */
    static boolean isTrack(DownloadItem item) {
        // Type 0 together with a non-null resource id marks an audio track.
        return item.type == 0 && item.getResourceId() != null;
    }

    public synchronized DownloadItem getRecord(int taskId) {
        for (DownloadItem item : downloads)
            if (item.getId() == taskId)
                return item;
        return null;
    }

    /** The listener hears every book download from now on. */
    public synchronized void registerListener(FileDownloadListener listener) {
        // A listener registered twice is kept once, so it hears each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** The listener hears every audio download from now on. */
    public synchronized void addListener(FileDownloadListener listener) {
        if (!audioListeners.contains(listener))
            audioListeners.add(listener);
    }

    /** The listener hears no more downloads, book or audio. */
    public synchronized void removeListener(FileDownloadListener listener) {
        // Removes from both lists, so a single call works whichever way the listener was
        // registered.
        listeners.remove(listener);
        audioListeners.remove(listener);
    }

    synchronized List<FileDownloadListener> getListeners(boolean audio) {
        // A copy, so events can be sent while listeners register or remove themselves.
        return new ArrayList<>(audio ? audioListeners : listeners);
    }
}
