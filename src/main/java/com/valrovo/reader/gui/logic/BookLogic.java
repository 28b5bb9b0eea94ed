/*
 * Keeps a local copy of the network library's catalogue in two tables and answers the library
 * screens from it. checkNetwork and refresh decide whether to fetch; download then reads the
 * address from preferences, fetches the zip on a worker thread, rewrites both tables in fill and
 * posts the outcome to the main thread. fetchBooks and getVolumes query those tables, and readBook
 * turns each catalogue row into a list item with download and picture addresses built from the
 * saved config. The instance holds only the language filter and the cancel callback; the static
 * helpers all share the database through db().
 */
package com.valrovo.reader.gui.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrovo.reader.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.network.DataManager;

import ir.valrovo.reader.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The library's book lists: the installed books' change broadcast, and the network library's
 * offline catalogue (offline_list_books and offline_list_books_subject, filled from the
 * BookList_Zip of the server config) with its topics, books, search and volumes.
 */
public class BookLogic {
    private final Context context;
    /**
     * Comma-separated language codes, or "all" for no restriction; filterClause reads it on every
     * query.
     */
    private String filter = "all";
    /**
     * Runs when the user cancels the progress dialog of a catalogue download.
     */
    private Runnable onCancel;

    public BookLogic(Context context) {
        this.context = context;
    }

    /**
     * Tells the book lists that the installed books changed, so they load again.
     */
    public static void refreshBooks() {
        // The book_update extra marks a change to installed books; the catalogue download sends
        // the same action without it.
        MyApplication.context.sendBroadcast(new Intent("com.valrovo.action_network_library_updated").putExtra("book_update", true));
    }

    public static class Connectivity {
        /** true when there is no network: a dialog then offers to try again, which runs retry. */
        public static boolean check(Activity activity, final Runnable retry) {
            // getActiveNetworkInfo gives null when no network is active, which counts as offline
            // here.
            NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return false;
            }
            MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
            dialog.message(R.string.server_connection_error, null, null);
            dialog.positiveButton(R.string.try_again, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog d) {
                    retry.run();
                    return Unit.INSTANCE;
                }
            });
            dialog.show();
            // true tells the caller to stop; retry runs later only if the user taps try again.
            return true;
        }
    }

    /** What to do when the catalogue is current and still cannot give what was asked. */
    public interface Fallback {
        void onUnavailable();

        void onMessage(String message);

        void onError(VolleyError error);
    }

    public static class QueryData {
        public String sql;
        public String[] args;
    }

    public static class Volumes {
        /** {book number, volume number} of every volume of the work the book belongs to. */
        public static ArrayList<int[]> getVolumes(int bookNumber) {
            ArrayList<int[]> res = new ArrayList<>();
            // The second parameter lets the book's own number act as a link id as well. For
            // example, book 12 with link_id 5 returns every row with link_id 5 plus any row whose
            // link_id is 12; link_id > 0 leaves out unlinked books.
            Cursor c = db().rawQuery("select _id, order_ from offline_list_books where link_id > 0 and link_id in "
                    + "(select link_id from offline_list_books where _id = ? union select ?) order by order_, _id", new String[]{bookNumber + "", bookNumber + ""});
            while (c.moveToNext()) {
                res.add(new int[]{c.getInt(0), c.getInt(1)});
            }
            c.close();
            return res;
        }
    }

    private static SQLiteDatabase db() {
        // Fetched on every call through the singleton with the application context, so the static
        // helpers need no Context of their own.
        return LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase();
    }

    private static String normalize(String text) {
        // The query text and the stored normal_ columns both go through these two steps, so a LIKE
        // comparison sees both sides in the same form; null passes through unchanged.
        return text == null ? null : TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(text));
    }

    /** The book's file name in the offline catalogue, or null. */
    public static String getBookFile(int bookNumber) {
        Cursor c = db().rawQuery("select file_name from offline_list_books where _id = ?", new String[]{bookNumber + ""});
        String res = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return res;
    }

    /** The download address of a book file under the config's file root. */
    public static String buildBookPath(String file, String bookNumber) {
        return bookPath(DataManager.getInstance(MyApplication.context).getSavedConfig(), file, bookNumber);
    }

    private static String bookPath(DataManager.ConfigData config, String file, String bookNumber) {
        return config.baseFileUrl + "/" + file + "?id=" + bookNumber;
    }

    /** Catalogue books whose title, author or publisher contains the query. */
    public static QueryData buildQuery(String query) {
        QueryData q = new QueryData();
        // A null query becomes "%%", which matches any row with at least one of the three columns
        // not null.
        String like = "%" + normalize(query == null ? "" : query) + "%";
        q.sql = "select b.* from offline_list_books b where (b.normal_title like ? or b.normal_author like ? or b.normal_publisher like ?)";
        q.args = new String[]{like, like, like};
        return q;
    }

    /** A catalogue row (offline_list_books) as a book row of the list. */
    public static BookListData.BookItem readBook(Cursor c, DataManager.ConfigData config) {
        BookListData.BookItem item = new BookListData.BookItem();
        item.type = "BookList";
        item.bookNumber = c.getString(c.getColumnIndex("_id"));
        item.title = c.getString(c.getColumnIndex("title"));
        item.author = c.getString(c.getColumnIndex("author"));
        item.version = c.getString(c.getColumnIndex("version"));
        item.size = c.getString(c.getColumnIndex("file_size"));
        item.downloads = c.getString(c.getColumnIndex("download_count"));
        item.path = c.getString(c.getColumnIndex("subject"));
        String file = c.getString(c.getColumnIndex("file_name"));
        // Without a saved config or a file name, link and picLink stay null.
        if (config != null && !TextUtils.isEmpty(file)) {
            item.link = bookPath(config, file, item.bookNumber);
            // With file b12.ghm and book number 12, link is baseFileUrl/b12.ghm?id=12 and picLink
            // is baseFileUrl/png/b12.png; only a trailing .ghm is swapped.
            item.picLink = config.baseFileUrl + "/png/" + file.replaceAll("\\.ghm$", ".png");
        }
        return item;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    private static boolean hasCatalogue() {
        Cursor c = db().rawQuery("select count(*) from offline_list_books", null);
        // An empty table, as before the first download or straight after clearOfflineBooks, counts
        // as no catalogue.
        boolean res = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return res;
    }

    /** " and b.lang in (...)" for the language filter, its codes added to args. */
    private String filterClause(List<String> args) {
        if (TextUtils.isEmpty(filter) || filter.equals("all")) {
            return "";
        }
        String[] codes = filter.split(",");
        for (String code : codes) {
            // Codes are upper-cased to match upper(b.lang), so the filter ignores case on both
            // sides.
            args.add(code.toUpperCase());
        }
        // For filter "fa,en" this adds FA and EN to args and returns " and upper(b.lang) in
        // (?,?)". It must be called after the earlier placeholders' values are in args, because
        // the values bind in list order.
        return " and upper(b.lang) in (" + TextUtils.join(",", java.util.Collections.nCopies(codes.length, "?")) + ")";
    }

    private void readBooks(String sql, List<String> args, ArrayList<BookListData.BookItem> into) {
        // The config is read once per query and shared by every row's readBook.
        DataManager.ConfigData config = DataManager.getInstance(MyApplication.context).getSavedConfig();
        Cursor c = db().rawQuery(sql, args.toArray(new String[0]));
        while (c.moveToNext()) {
            into.add(readBook(c, config));
        }
        c.close();
    }

    /**
     * The rows of a topic (its subtopics, then its books), the installed books of a topic
     * (innerInstalledBook), or the catalogue books matching a query (isSearch). Without a
     * catalogue a topic gives null (the list then asks for an update) and a search nothing.
     */
    public void fetchBooks(boolean isSearch, String pathOrQuery, BookListData.ItemsListener listener, String innerInstalledBook) {
        ArrayList<BookListData.BookItem> res = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (!hasCatalogue()) {
            // null tells the list to ask for a catalogue update; a search just shows an empty
            // result.
            listener.onBooksLoaded(isSearch ? res : null);
            return;
        }
        // A book belongs to a topic through any of its three subject columns, so each use binds
        // the same value three times.
        String ofTopic = " (b.subject = ? or b.subject_1 = ? or b.subject_2 = ?)";
        if (isSearch) {
            QueryData q = buildQuery(pathOrQuery);
            args.addAll(java.util.Arrays.asList(q.args));
            // filterClause runs while the string is built, after the three LIKE values are added,
            // which keeps its codes after them in args; the most downloaded books come first.
            readBooks(q.sql + filterClause(args) + " order by b.download_count desc", args, res);
        } else if (!TextUtils.isEmpty(innerInstalledBook)) {
            args.addAll(java.util.Arrays.asList(innerInstalledBook, innerInstalledBook, innerInstalledBook));
            // The inner join with the books table keeps only catalogue books that are installed.
            readBooks("select b.* from offline_list_books b inner join books lb on lb.book_number = b._id where" + ofTopic
                    + filterClause(args) + " order by b.order_, b._id", args, res);
        } else {
            // An empty path means the top of the catalogue, topic id 0.
            String path = TextUtils.isEmpty(pathOrQuery) ? "0" : pathOrQuery;
            Cursor c = db().rawQuery("select * from offline_list_books_subject where parent_id = ? order by _id", new String[]{path});
            while (c.moveToNext()) {
                BookListData.BookItem topic = new BookListData.BookItem();
                topic.type = "TopicList";
                topic.path = c.getString(c.getColumnIndex("_id"));
                topic.title = c.getString(c.getColumnIndex("title"));
                for (String lang : new String[]{"ar", "en", "az", "id", "ur", "zh"}) {
                    // Titles for these six languages go into titles for getLocalizedTitle; title
                    // itself is the plain one.
                    topic.titles.put(lang, c.getString(c.getColumnIndex("title_" + lang)));
                }
                topic.count = c.getInt(c.getColumnIndex("inner_book_count"));
                // Counts installed books in this topic, one extra query per topic row.
                Cursor n = db().rawQuery("select count(*) from books lb inner join offline_list_books b on lb.book_number = b._id where" + ofTopic,
                        new String[]{topic.path, topic.path, topic.path});
                topic.innerCount = n.moveToFirst() ? n.getLong(0) : 0;
                n.close();
                res.add(topic);
            }
            c.close();
            // The top of the catalogue (0) lists topics only.
            if (path.equals("0")) {
                listener.onBooksLoaded(res);
                return;
            }
            // Only a subtopic lists its own books, after its subtopics, in the catalogue's order_.
            args.addAll(java.util.Arrays.asList(path, path, path));
            readBooks("select b.* from offline_list_books b where" + ofTopic + filterClause(args) + " order by b.order_, b._id", args, res);
        }
        listener.onBooksLoaded(res);
    }

    /**
     * Makes sure the offline catalogue is there (fetching it when force or when it is missing),
     * then runs onReady; when it is already there and force is false, the fallback (if any) is
     * told that what was asked cannot be had.
     */
    public void checkNetwork(boolean force, Runnable onReady, Response.ErrorListener onError, boolean showProgress, int msgRes, Fallback fallback) {
        // With a catalogue present and no force, onReady does not run; only the fallback hears
        // that the request cannot be met.
        if (!force && hasCatalogue()) {
            if (fallback != null) {
                fallback.onUnavailable();
            }
            return;
        }
        download(onReady, onError, showProgress, msgRes);
    }

    /**
     * Fetches the offline catalogue when force or when it is missing (else only runs onDone);
     * quiet shows no progress dialog.
     */
    public void refresh(boolean force, Runnable onDone, Response.ErrorListener onError, boolean quiet) {
        if (!force && hasCatalogue()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // The message shown is always R.string.update_library_network here, unlike checkNetwork,
        // which takes msgRes from the caller.
        download(onDone, onError, !quiet, R.string.update_library_network);
    }

    /**
     * Downloads the server config's BookList_Zip, replaces the offline catalogue with its
     * booklist.json rows and sends com.valrovo.action_network_library_updated.
     */
    private void download(final Runnable onDone, final Response.ErrorListener onError, boolean showProgress, int msgRes) {
        final Handler main = new Handler(Looper.getMainLooper());
        // A one-element array so the cancel listener and the posted result can share a flag.
        final boolean[] cancelled = {false};
        // A dialog is made only for an Activity context; other contexts fetch without one.
        final ProgressDialog progress = showProgress && context instanceof Activity ? new ProgressDialog(context) : null;
        if (progress != null) {
            progress.setMessage(context.getString(msgRes));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling does not stop the worker thread: fill still rewrites the tables,
                    // and only the success or error callbacks are skipped.
                    cancelled[0] = true;
                    if (onCancel != null) {
                        onCancel.run();
                    }
                }
            });
            progress.show();
        }
        DataManager.getInstance(context).observeConfig().subscribe(new DataManager.SimpleListener<DataManager.ConfigData>() {
            @Override
            public void onNext(DataManager.ConfigData config) {
                // The zip address comes from the default preferences under zipfileUrl; if it is
                // missing, the URL constructor in fetchJson throws and the error reaches onError.
                final String zipUrl = PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString("zipfileUrl", null);
                // The network fetch and the table writes run off the main thread; the outcome is
                // posted back through main.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Exception failure = null;
                        try {
                            fill(fetchJson(zipUrl));
                        } catch (Exception e) {
                            failure = e;
                        }
                        final Exception error = failure;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progress != null) {
                                    // The dialog is dismissed before the cancel check, so it
                                    // closes whether or not the user cancelled.
                                    progress.dismiss();
                                }
                                if (cancelled[0]) {
                                    return;
                                }
                                if (error != null) {
                                    fail(onError, error);
                                    return;
                                }
                                // setPackage keeps the broadcast inside this app; lists that hear
                                // it load again from the new tables.
                                MyApplication.context.sendBroadcast(new Intent("com.valrovo.action_network_library_updated").setPackage(MyApplication.context.getPackageName()));
                                if (onDone != null) {
                                    onDone.run();
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onError(Throwable throwable) {
                if (progress != null) {
                    progress.dismiss();
                }
                // A failure to get the config skips the fetch; the cancel flag is not checked on
                // this path.
                fail(onError, throwable);
            }
        });
    }

    private static void fail(Response.ErrorListener onError, Throwable error) {
        error.printStackTrace();
        if (onError != null) {
            // Errors that are not from Volley are wrapped so onError always receives a
            // VolleyError.
            onError.onErrorResponse(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
        }
    }

    private static JSONObject fetchJson(String zipUrl) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(zipUrl).openConnection();
        try {
            // Any status but 200, redirects included, fails the fetch.
            if (con.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + con.getResponseCode() + " for " + zipUrl);
            }
            try (ZipInputStream zip = new ZipInputStream(con.getInputStream())) {
                // Entries are scanned in zip order and only booklist.json is read; the rest are
                // skipped.
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().equals("booklist.json")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        // read gives -1 at the end of the current entry, which ends the loop for
                        // this entry only.
                        for (int n; (n = zip.read(buf)) > 0; ) {
                            bytes.write(buf, 0, n);
                        }
                        // The entry's bytes are decoded as UTF-8 before parsing; bad JSON throws
                        // and the download fails.
                        return new JSONObject(bytes.toString("UTF-8"));
                    }
                }
            }
            throw new java.io.IOException("No booklist.json in " + zipUrl);
        } finally {
            con.disconnect();
        }
    }

    private static void fill(JSONObject list) throws Exception {
        // Old rows of both tables are removed first, so the new lists replace rather than add to
        // them.
        LibraryDatabase.getInstanceWithContext(MyApplication.context).clearOfflineBooks();
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // getJSONArray throws if subjects or books is missing, which ends the transaction
            // without setTransactionSuccessful.
            insertRows(db, "offline_list_books_subject", list.getJSONArray("subjects"), new String[]{"title", "title_ar", "title_en", "title_az", "title_id", "title_ur", "title_zh"});
            insertRows(db, "offline_list_books", list.getJSONArray("books"), new String[]{"title", "author", "publisher"});
            // Reached only after both arrays are inserted; without it endTransaction rolls back
            // every insert.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Each row's fields go into the same-named columns; normal_<c> gets the normalized text of c. */
    private static void insertRows(SQLiteDatabase db, String table, JSONArray rows, String[] normalized) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues cv = new ContentValues();
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String key = it.next();
                // Every value is stored as its string form, so numbers and nested objects become
                // text; JSON null stays SQL null.
                cv.put(key, row.isNull(key) ? null : row.get(key).toString());
            }
            for (String col : normalized) {
                if (row.has(col)) {
                    // For example, a book with title and author but no publisher gets normal_title
                    // and normal_author and no normal_publisher, so buildQuery searches only the
                    // columns that were filled.
                    cv.put("normal_" + col, normalize(row.getString(col)));
                }
            }
            // SQLiteDatabase.insert returns -1 rather than throwing on a failed row, so a bad row
            // is skipped and the rest still go in.
            db.insert(table, null, cv);
        }
    }
}
