package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.book2.BookInfo;
import app.crypto.FileSink;
import zip.ZipBookArchive;

/**
 * Installs a .ghm book (a zip with bookinfo.xml, pic, and the book's files): unpacks it into
 * books/bookNumber in the app's files folder and puts it on the shelf, in place of an older copy
 * of the same book. Every screen that hears a finished download installs it: one install runs at
 * a time, and the same file again (same path, size and time) leaves the installed copy alone.
 */
public class BookInstaller {
    /** Book number to the file its shelf copy was installed from. */
    private static final Map<Integer, String> installedFrom = new HashMap<>();

    /** Installs on a thread; onDone or onFail then runs on the main thread. */
    public static void install(final File file, final Context context, final Runnable onDone, final Runnable onFail) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Runnable result = onDone;
                try {
                    installBook(file, context);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = onFail;
                }
                handler.post(result);
            }
        }.start();
    }

    public static synchronized BookEntry installBook(File file, Context context) throws Exception {
        ArrayList<BookInfo> infos = ZipBookArchive.readBookInfo(file.getPath());
        if (infos == null || infos.isEmpty())
            throw new IOException("No bookinfo.xml in " + file);
        BookInfo info = infos.get(0);
        LibraryDatabase db = LibraryDatabase.getInstanceWithContext(context);
        BookEntry old = db.getBookByNumber(info.bookNumber + "");
        String from = file.getCanonicalPath() + " " + file.length() + " " + file.lastModified();
        if (old != null && from.equals(installedFrom.get(info.bookNumber)))
            return old;
        File dir = new File(context.getFilesDir(), "books/" + info.bookNumber);
        dir.getParentFile().mkdirs();
        ZipBookArchive.extractBook(file.getPath(), dir.getPath(), new FileSink("<PAGES_FILE_KEY>".getBytes()), context);
        if (old != null)
            db.deleteBook(old.id, old.bookNumber, false);
        BookEntry entry = new BookEntry(info.title, info.author, info.year, dir.getPath(), new File(dir, "pic").getPath(),
                info.bookNumber, -1, -1, -1, info.description, info.version, info.language, info.buildVersion);
        db.addBook(entry, false);
        installedFrom.put(info.bookNumber, from);
        return entry;
    }
}
