/*
 * Turns a book number into an opened book screen, or into a fallback when the book is not stored
 * locally. openBook first runs a connectivity check that can end the call and rerun it later, then
 * looks the number up in the library database and, failing that, in the offline_list_books table.
 * With a book in hand it waits for the config and starts ScrollingActivity with the book's fields
 * as string extras; with none it asks BookLogic to check the network, passing a retry task, an
 * error toast and a fallback that opens a web page or an install dialog.
 */
package app.booklist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookLogic;

import app.book.BookEntry;
import app.account.ServerConfig;
import app.book.LibraryDatabase;
import app.network.DataManager;

import ir.valrovo.reader.R;
import ir.valrovo.reader.ScrollingActivity;

import settings.Settings;

public class BookOpener {

    /**
     * Returns null when no offline row has this _id. The file_name column is stored in fileName,
     * which later builds the download link.
     */
    public static BookEntry loadOfflineBook(int bookNumber) {
        BookEntry result = null;
        // Only the first matching row is read; title, author, file_name, version and _id fill the
        // entry, and the cursor is closed whether or not a row was found.
        Cursor cur = LibraryDatabase.getInstance().getDatabase().rawQuery("select * from offline_list_books where _id = " + bookNumber, null);
        if (cur.moveToFirst()) {
            String title = cur.getString(cur.getColumnIndex("title"));
            String author = cur.getString(cur.getColumnIndex("author"));
            String fileName = cur.getString(cur.getColumnIndex("file_name"));
            cur.getString(cur.getColumnIndex("pic_name"));
            int bookVersion = cur.getInt(cur.getColumnIndex("version"));
            int bookId = cur.getInt(cur.getColumnIndex("_id"));
            cur.getInt(cur.getColumnIndex("link_id"));
            result = new BookEntry();
            result.title = title;
            result.author = author;
            result.bookNumber = bookId;
            result.fileName = fileName;
            result.version = bookVersion;
        }
        cur.close();
        return result;
    }

    public static void openBook(final Activity activity, final int bookId) {
        DataManager.getInstance(activity).getSavedConfig();
        // When the check returns true, openBook stops here; the Runnable it is given reruns
        // openBook with the same activity and id.
        if (BookLogic.Connectivity.check(activity, new Runnable() {
            @Override
            public void run() {
                openBook(activity, bookId);
            }
        })) {
            return;
        }
        LibraryDatabase database = LibraryDatabase.getInstance();
        // The number is passed as a string key; on a miss the offline table is tried before giving
        // up.
        BookEntry book = database.getBookByNumber("" + bookId);
        if (book == null) {
            book = loadOfflineBook(bookId);
            if (book == null) {
                BookLogic.Fallback fallback = new BookLogic.Fallback() {
                    @Override
                    public void onUnavailable() {
                        // With link mode "0" a missing book does nothing at all, not even a
                        // message.
                        if(Settings.getLinkMode().equals("0")){
                            return;
                        }
                        boolean exist = false;
                        boolean isValid = true;
                        try {
                            // getApplicationInfo throws when the package is not installed, so
                            // reaching the next line means it exists and isValid stays true.
                            PackageManager pm = MyApplication.context.getPackageManager();
                            pm.getApplicationInfo("ir.valrovo.reader", 0);
                        } catch (Exception exception) {
                            isValid = false;
                        }
                        exist = isValid;
                        // open the book page when the reader app is installed, otherwise offer to install it
                        if (exist) {
                            // For example, id 42 opens ServerConfig.baseUrl() followed by /Book/42
                            // in whatever app handles the view intent.
                            Uri uri = Uri.parse(ServerConfig.baseUrl() + "/Book/" + bookId);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                        } else {
                            MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
                            dialog.message(null, "کتاب مورد نظر در برنامه فعلی وجود ندارد. یا از گزینه مطالعه آنلاین استفاده کنید یا برنامه کتاب‌خوان نمونه را نصب کنید", null);
                            // The positive button runs MarketRedirect; the dialog gets no negative
                            // button.
                            dialog.positiveButton(null, "نصب برنامه کتاب‌خوان نمونه", new MarketRedirect(this, activity));
                            dialog.show();
                        }
                    }

                    @Override
                    public void onMessage(String message) {}

                    @Override
                    public void onError(VolleyError error) {}
                };
                // BookOpenTask reopens the same id and ErrorToast reports a server error; how
                // checkNetwork uses each is decided inside BookLogic.
                new BookLogic(activity).checkNetwork(false, new BookOpenTask(activity, bookId), new ErrorToast(activity), true, R.string.download_book_needs_networl_library, fallback);
                return;
            }
        }
        // The file name comes from BookLogic by id, not from the entry, even when the entry came
        // from the offline table.
        final String fileName = BookLogic.getBookFile(bookId);
        final BookEntry entry = book;
        // The screen is started inside onNext, so it opens once for each config value the
        // observable delivers.
        DataManager.getInstance(activity).observeConfig().subscribe(new DataManager.SimpleListener() {
            @Override
            public void onNext(Object config) {
                DataManager.ConfigData configData = (DataManager.ConfigData)config;
                Intent intent = new Intent(activity, ScrollingActivity.class);
                // A trailing .ghm becomes .png: book7.ghm gives baseFileUrl plus /png/book7.png,
                // and any other ending is left unchanged.
                intent.putExtra("pic", configData.baseFileUrl + "/png/" + fileName.replaceAll("\\.ghm$", ".png"));
                intent.putExtra("title", entry.title);
                intent.putExtra("author", entry.author);
                intent.putExtra("book_number", entry.bookNumber + "");
                intent.putExtra("link", BookLogic.buildBookPath(fileName, entry.bookNumber + ""));
                intent.putExtra("version", entry.version + "");
                activity.startActivity(intent);
            }
        });

    }

    /**
     * Starts a download for an entry, passing the built path, the number and the version as
     * strings, with progress reported to callback.
     */
    public static void downloadBook(BookEntry bookEntry, FileDownloadListener callback) {
        DataManager.getInstance(MyApplication.context).getSavedConfig();
        // The link is built from fileName, and the download is tagged with onlineVersion, not
        // version.
        String asset = BookLogic.buildBookPath(bookEntry.fileName, bookEntry.bookNumber + "");
        DownloadManager.getInstance().startDownload(bookEntry.title, bookEntry.author, asset, bookEntry.bookNumber + "", bookEntry.onlineVersion + "", callback);
    }

    public static void ensureNetwork(final Activity activity, Runnable runnable) {
        // The same network check that openBook uses, with the error toast written inline and no
        // fallback.
        new BookLogic(activity).checkNetwork(false, runnable, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, R.string.server_connection_error, Toast.LENGTH_LONG).show();
            }
        }, true, R.string.download_book_needs_networl_library, null);
    }
}
