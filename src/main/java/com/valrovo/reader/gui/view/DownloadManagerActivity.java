/*
 * Lists every download the download manager knows, one row per download, and lets the user pause,
 * resume, retry, delete, install or open each book. onCreate copies each DownloadObject into a
 * DownloadItem, adds it to the adapter and attaches a listener that copies later changes into that
 * same item, forwards them to the offline library and redraws. getView picks each row's controls
 * from the item's status and from whether the library's book list holds a book whose number and
 * version match the item's key. The books array is shared: the database observer replaces it and
 * getView reads it on every redraw.
 */
package com.valrovo.reader.gui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrovo.reader.gui.logic.BookInstaller;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.db.ConflictChecker;
import app.download.DownloadManager;
import app.download.DownloadObject;
import app.reader.ui.LocaleManager;
import app.ui.TypefaceUtils;

import ir.valrovo.reader.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class DownloadManagerActivity extends AppCompatActivity {

    /**
     * Snapshot of the library's books, replaced whenever the database reports a change; getView
     * scans it to decide whether a download is already installed. Replacing it does not redraw the
     * list by itself.
     */
    private BookEntry[] books;
    DownloadAdapter adapter;
    DownloadManager downloadManager;
    OfflineLibraryActivity.OfflineLibrary offlineLibrary;
    /**
     * Kept so onDestroy can unregister this exact observer.
     */
    private Observer booksObserver;

    /**
     * Does nothing unless the adapter, manager and offline library are all set, which onCreate
     * does. Each id is deleted from both the manager and the offline library before the list is
     * emptied, because the items are read by index and would be gone after clear.
     */
    static void clearAll(DownloadManagerActivity activity) {
        if (activity.adapter != null) {
            if (activity.downloadManager != null) {
                if (activity.offlineLibrary != null) {
                    int i = 0;
                    while (i < activity.adapter.getCount()) {
                        DownloadManagerActivity.DownloadItem item = activity.adapter.getItem(i);
                        activity.downloadManager.delete(item.downloadId);
                        activity.offlineLibrary.delete(item.downloadId);
                        i++;
                    }
                    activity.adapter.clear();
                    activity.adapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleManager.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_download_activity);

        getSupportActionBar().setTitle("کتاب\u200cهای دریافت شده");


        final LibraryDatabase db = LibraryDatabase.getInstanceWithContext(this);
        // در شروع تمام کتاب ها را از دیتابیس دریافت کرده و در لیست ذخیره میکنیم
        books = db.getAllBooks();
        // و در لیسنر تغییرات کتاب های جدید را بازیافت میکنیم
        db.addObserver(booksObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {

                // Re-reads the whole book list on each notification. The list is not redrawn here,
                // so the new state shows on the next redraw caused elsewhere, such as a download
                // callback.
                books = db.getAllBooks();

            }
        });

        // Resource 0 is passed because getView inflates its own row layout and never uses the
        // adapter's resource.
        adapter = new DownloadAdapter(this, 0 );
        ((ListView)findViewById(R.id.listView1)).setAdapter(adapter);
        // فعال سازی دکمه ی بازگشت
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //اینیشیالایز مدیریت دانلود
        downloadManager = DownloadManager.getInstance(this, Environment.getExternalStorageDirectory().getPath() + "/valrovo/downloads");
        // The manager and the offline library must both be set before the loop below, since every
        // item listener calls them.
        offlineLibrary = OfflineLibraryActivity.OfflineLibrary.getInstance(this);
        //دریافت و اضافه کردن لیست کتابهای دانلود شده به آداپتور
        for (final DownloadObject downloadObject : downloadManager.getAllDownloads()) {

            // The listener below closes over this item, so each callback updates the row that
            // belongs to this download, whatever its position in the list.
            final DownloadItem item = new DownloadItem();
            item.updateFrom(downloadObject);
            /// ست کردن لیسنر برای دانلود هر آیتم
            downloadObject.setListener(new DownloadManager.DownloadListener() {

                @Override
                public void onError(DownloadObject downloadObject) {
                    item.updateFrom(downloadObject);
                    offlineLibrary.update(downloadObject);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onComplete(DownloadObject downloadObject) {
                    item.updateFrom(downloadObject);
                    // The redraw that follows lets getView consume this flag right away, rather
                    // than waiting for some later update.
                    item.installPending = true;
                    offlineLibrary.update(downloadObject);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onUpdate(DownloadObject downloadObject) {
                    item.updateFrom(downloadObject);
                    adapter.notifyDataSetChanged();
                    offlineLibrary.update(downloadObject);

                }

                @Override
                public void onPause(DownloadObject downloadObject) {
                    // The item still takes the new status, so the redraw flips the row's icon from
                    // pause to play. Only the offline library call differs: it uses pause instead
                    // of update.
                    item.updateFrom(downloadObject);
                    adapter.notifyDataSetChanged();
                    offlineLibrary.pause(downloadObject);
                }

            });
            // Rows keep the order in which getAllDownloads returns them.
            adapter.add(item);

        }


    }

    @Override
    protected void onDestroy() {
        // Removes the observer added in onCreate so the database stops calling into this finished
        // activity.
        LibraryDatabase.getInstance().removeObserver(booksObserver);
        super.onDestroy();
    }

    /**
     * Row model copied from a DownloadObject. updateFrom overwrites every copied field on each
     * callback, while the two install flags live only here and survive those updates.
     */
    class DownloadItem {
        int downloadId;
        /**
         * These defaults hold only until the first updateFrom, which onCreate calls at once.
         */
        int progress = 0;
        int max = 100;
        int status;
        String title;
        String summary;
        /**
         * Matched in getView against a book's number and version joined by a hyphen: number 12 and
         * version 3 match key "12-3". The part after the first hyphen is also shown as the version
         * in the title.
         */
        private String key;
        /**
         * File handed to BookInstaller when installing.
         */
        private String path;

        // set when the download completes, so that installing starts on the next refresh
        boolean installPending = false;

        /**
         * This stays true while BookInstaller runs, so a redraw shows the busy text and keeps the
         * button disabled instead of offering install again.
         */
        boolean installing = false;

        public void updateFrom(DownloadObject downloadObject) {
            this.downloadId = downloadObject.id;
            this.status = downloadObject.status;
            this.progress = downloadObject.progress;
            this.max = downloadObject.max;
            this.title = downloadObject.title;
            this.summary = downloadObject.description;
            this.key = downloadObject.scopeId;
            this.path = downloadObject.filePath;
        }

        @Override
        public String toString() {
            return String.format(" title: %s, progress: %s, max: %s, status: %s", title, progress, max, status);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 100 is matched in onOptionsItemSelected to show the clear-all confirmation.
        menu.add(0, 100, 0, R.string.delete)
                .setIcon(R.drawable.ic_delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 100:
                // Nothing is deleted until the positive button is pressed; cancel only dismisses
                // the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.download_manager_clear_all)
                        .setMessage(R.string.download_manager_delete_all_desc)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearAll(DownloadManagerActivity.this);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        // Returns false for every item, handled or not.
        return false;
    }

    /**
     * Draws one row per DownloadItem. Item listeners reach the activity's manager, offline library
     * and adapter through the activity field.
     */
    class DownloadAdapter extends ArrayAdapter<DownloadItem> {
        // the enclosing activity, used by the item listeners
        final DownloadManagerActivity activity = DownloadManagerActivity.this;

        /**
         * Marks the item as installing and disables the button before the install starts. The
         * success callback clears the flag and redraws, so the row can switch to the read button
         * once the book appears in the library. The failure callback clears the flag and changes the
         * button text, so the next redraw offers the install again.
         */
        private void startInstall(final Button button, final DownloadItem item) {
            button.setText("در حال نصب ");
            button.setEnabled(false);
            item.installing = true;
            BookInstaller.install(new File(item.path), getContext(), new Runnable() {
                @Override
                public void run() {
                    item.installing = false;
                    adapter.notifyDataSetChanged();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    item.installing = false;
                    // The row is not redrawn here, so this label stays until the next redraw. With
                    // both flags false at that point, the redraw restores the install text and
                    // click listener.
                    button.setText("اشکال در نصب کتاب");
                }
            });
        }


        public DownloadAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DownloadItem item = getItem(position);


            // Views are looked up once per inflated row and stored as tags keyed by their ids, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LinearLayout.inflate(getContext(), R.layout.listitem_downloadmanager, null);

                TextView textView = convertView.findViewById(R.id.textView1);
                RelativeLayout linearLayout = convertView.findViewById(R.id.linearLayout1);
                Button button = convertView.findViewById(R.id.button1);
                TextView textView2 = convertView.findViewById(R.id.textView2);
                TextView textView3 = convertView.findViewById(R.id.textView3);
                // The typeface is applied only when a row is created; recycled rows keep it.
                TypefaceUtils.applyTypeface(textView, 0);
                TypefaceUtils.applyTypeface(textView2, 0);
                ProgressBar progressBar = convertView.findViewById(R.id.progressBar1);
                ImageButton imageButton = convertView.findViewById(R.id.remove);
                ImageButton imageButton1 = convertView.findViewById(R.id.imageView2);

                convertView.setTag(R.id.textView1, textView);
                convertView.setTag(R.id.linearLayout1, linearLayout);
                convertView.setTag(R.id.button1, button);
                convertView.setTag(R.id.textView2, textView2);
                convertView.setTag(R.id.textView3, textView3);
                convertView.setTag(R.id.progressBar1, progressBar);
                convertView.setTag(R.id.remove, imageButton);
                convertView.setTag(R.id.imageView2, imageButton1);


            }


                      TextView titleView = (TextView) convertView.getTag(R.id.textView1);
                     RelativeLayout linearLayout = (RelativeLayout) convertView.getTag(R.id.linearLayout1);
                      final Button button = (Button) convertView.getTag(R.id.button1);
            final TextView descriptionView = (TextView) convertView.getTag(R.id.textView2);
                      TextView progressTextView = (TextView) convertView.getTag(R.id.textView3);
                      ProgressBar progressBar = (ProgressBar) convertView.getTag(R.id.progressBar1);
                        ImageButton removeButton = (ImageButton) convertView.getTag(R.id.remove);
                      ImageButton pauseButton = (ImageButton) convertView.getTag(R.id.imageView2);

            // -1 means no installed book matched. A matching book's id replaces it and is later
            // passed to the read listener.
            long id = -1;

            if (books != null) {
                for (BookEntry book : books) {
                    // Linear scan over every book, repeated for each row on each redraw.
                    if ((book.bookNumber + "-" + book.version).equals(item.key)) {
                        id = book.id;
                        break;
                    }
                }
            }
            // Statuses 1, 2, 3 and 6 show the progress bar, its text and the pause button; 4 and 5
            // show the action button instead. Any other value changes no visibility, so a recycled
            // row keeps what its previous item set.
            switch (item.status) {

                case 1:
                case 2:
                case 3:
                case 6:
                    button.setVisibility(View.GONE);
                    progressTextView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    break;
                case 4:
                case 5:
                    button.setVisibility(View.VISIBLE);
                    progressTextView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                    break;
            }


            // Only status 4 offers install or read. Read appears when a matching book exists;
            // otherwise install appears, and it starts by itself when installPending is set.
            if (item.status == 4) {
             if (id < 0) {  // book is not installed
                 // installPending is cleared before installing, so the install starts only once
                 // however many redraws follow.
                 if (item.installPending) {
                        item.installPending = false;
                        startInstall(button, item);
                    } else if (item.installing) {
                        button.setText("در حال نصب ");
                        button.setEnabled(false);
                    } else {

                        button.setEnabled(true);
                        button.setText("نصب");
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startInstall((Button) v, item);
                            }
                        });
                    }
                    //در حالتی که کتاب موجود باشد دکمه ی مطالعه دیده می شود
                } else {
                    button.setEnabled(true);
                    button.setText("مطالعه");
                    button.setOnClickListener(new ReadClickListener(this, id));
                }
            }
            // Status 5 with no matching book offers retry; RetryClickListener receives both the
            // download id and the item.
            if (id < 0 && item.status == 5) {
                final int downloadId = item.downloadId;
                    button.setText("تلاش مجدد");
                    button.setEnabled(true);
                    button.setOnClickListener(new RetryClickListener(this, downloadId, item));
            }
         // Statuses 6 and 1 show an indeterminate bar with fixed text. Every other status,
         // including 4 and 5 whose bar is hidden, sets the bar from item.max and item.progress and
         // shows both sizes through ConflictChecker.formatSize, max first.
         if (item.status == 6) {
                    progressTextView.setText("در صف انتظار");
                    progressBar.setIndeterminate(true);
                } else if (item.status == 1) {
                    progressTextView.setText("در حال آماده\u200cسازی");
                    progressBar.setIndeterminate(true);
                }else {
                    progressTextView.setText(String.format("%s / %s", ConflictChecker.formatSize(item.max), ConflictChecker.formatSize(item.progress)));
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(item.max);
                    progressBar.setProgress(item.progress);
                }
         // Statuses 2, 1 and 6 show the pause icon. ItemActionListener uses the same three
         // statuses to choose between pausing and retrying, so the icon matches the action.
         pauseButton.setImageResource(item.status == 2 || item.status == 1 || item.status == 6 ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        // A new listener is made on every redraw, so recycled buttons act on the item now bound to
        // the row.
        ItemActionListener actionListener = new ItemActionListener(this,item);
            removeButton.setOnClickListener(actionListener);
           pauseButton.setOnClickListener(actionListener);
            // If splitting on hyphens yields fewer than two parts, the version shown falls back to
            // 1: key "12" shows version 1.
            String[] parts = item.key.split("-");

            if (parts == null || parts.length < 2) {
                parts = new String[]{"", "1"};
            }
            titleView.setText(Html.fromHtml(String.format("<b>%s</b> <small>نسخه %s</small>", item.title, parts[1])));
            // Visibility is set both ways because rows are recycled; a null or empty summary hides
            // the view.
            if (TextUtils.isEmpty(item.summary)) {
                descriptionView.setVisibility(View.GONE);
           } else {
                descriptionView.setVisibility(View.VISIBLE);
               descriptionView.setText(item.summary);
                }
           return convertView;
        }


    }
}
