/*
 * Shows a market list of books and topics in a RecyclerView and lets the user download, open,
 * delete or favourite books from it. BookLogic fetches the list in one of three modes, chosen by
 * the factory method: by path, by inner installed book, or by search query. In query mode, books
 * found in the local library database come first and online results follow them. Each
 * BookListAdapter registers a DownloadListener with DownloadRecords, so FileDownloader progress
 * updates each row's status, and finished files go to BookInstaller. A broadcast receiver reloads
 * the list when the network library is updated; it is registered in onCreate and removed in
 * onDestroy. The factories set fields directly, while a recreated fragment gets its fields back
 * from the bundle written in onSaveInstanceState.
 */
package app.market.booklist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import reader.account.UserAccount;
import callback.PageLoadCallback;
import app.book.LibraryDatabase;
import app.dialog.DialogUtils;
import dialoglist.MultiChoiceHelper;
import model.DownloadItem;
import languagefilter.FilterListener;
import app.network.DataManager;
import app.network.ImageLoaderHolder;
import app.network.PageImagePaths;
import app.notes.BookOpener;
import receiver.ReceiverUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.valrovo.market.MarketActivity;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.net.download.DownloadRecords;
import com.valrovo.net.download.DownloadStore;
import com.valrovo.note.NotesActivity;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookInstaller;
import com.valrovo.reader.gui.logic.BookListData;
import com.valrovo.reader.gui.logic.BookLogic;
import com.valrovo.search.AppSearchActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import ir.valrovo.reader.R;
import ir.valrovo.reader.ScrollingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that implements four listeners: PageLoadCallback (refreshLibrary and isLoading),
 * BookListData.ItemsListener (path-mode results), NotesActivity.NotesCallback, and
 * View.OnClickListener for the three toolbar buttons.
 */
public class MarketBookListFragment extends Fragment implements PageLoadCallback, BookListData.ItemsListener, NotesActivity.NotesCallback, View.OnClickListener {
    public final static int defaultValue = 0;
    private String title;
    /**
     * Passed to fetchBooks as the location to list when the fragment is not in query mode.
     */
    private String path;
    private ProgressBar loadingBar;
    private RecyclerView bookList;
    private BookLogic libraryHelper;
    /**
     * Language filter code read from the "network_library_filter" preference (default "all") on
     * every load, then handed to BookLogic and to each new adapter.
     */
    private String filter;
    private String query;
    /**
     * When true, an empty result shows a no-result message instead of an empty list.
     */
    private boolean isSearch;
    private BookListAdapter adapter;
    private Button refreshButton;
    private LinearLayout errorLayout;
    private TextView errorText;
    /**
     * Set only through setErrorState; it picks the refresh button's label and decides whether a
     * press refreshes the whole library or just reloads the list.
     */
    private boolean needsUpdate;
    /**
     * Last list delivered to onBooksLoaded; a recreated view reuses it instead of fetching again,
     * and updateReceiver scans it for topic rows.
     */
    private ArrayList<BookListData.BookItem> books;
    /**
     * True only for instances from newQueryInstance; it hides the toolbar and switches loadBooks
     * to the merged local-plus-online query path.
     */
    private boolean fromAppSearch;
    private boolean isFromLocal;
    /**
     * Passed as the last argument of fetchBooks in path mode; newInnerBookInstance sets it.
     */
    private String innerInstalledBook;
    /**
     * Notified with the merged result size, and only in query mode.
     */
    private CountListener countListener;

    /**
     * Dispatches by view id; the three ids are checked one after another rather than as exclusive
     * branches.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_search) {
            Activity activity = getActivity();
            // Opens app search in network mode (is_from_local false).
            Intent intent = new Intent(activity, AppSearchActivity.class);
            intent.putExtra("is_from_local", false);
            startActivity(intent);
        }

        if (v.getId() == R.id.menu_filter) {
            SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getActivity());

            TextUtils.isEmpty(prefManager.getString("network_library_filter", null));

            // Parallel arrays: label i pairs with code i, so index 0 pairs with "FA" and the last
            // label (show all) pairs with "all". Both arrays must keep the same order and length.
            final String[] languages = {getString(R.string.filter_persion_books), getString(R.string.filter_arabic_books), getString(R.string.filter_english_books)
                    , getString(R.string.filter_azari_books), getString(R.string.filter_chinese_books), getString(R.string.filter_malay_books), getString(R.string.filter_urdu_books)
                    , getString(R.string.filter_french_books), getString(R.string.show_all_books)};
            final String[] languageValues = {"FA", "AR", "EN", "AZ", "ZH", "ID", "UR", "FR", "all"};
            // The modal dialog lists the language labels as a multi-choice; FilterListener
            // receives this fragment, the codes and the preferences to act on the choice.
            MaterialDialog dialog = new MaterialDialog(getActivity(), ModalDialog.INSTANCE);
            dialog.title(R.string.sort, null);
            dialog.positiveButton(android.R.string.ok, null, null);

            MultiChoiceHelper.showMultiChoice(dialog, null, Arrays.asList(languages), null, true
                    , new FilterListener(this, languageValues, prefManager));
            dialog.show();
        }
        if (v.getId() == R.id.menu_home) {
            // The home button hands back navigation to the host activity.
            getActivity().onBackPressed();
        }
    }


    /**
     * Re-syncs row download states on each resume, so downloads that moved on while the fragment
     * was hidden show correctly; the adapter is null until the first list arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.refreshDownloadStatus();
    }

    /**
     * Path-mode factory: fromAppSearch stays false, so loadBooks fetches by path. The values are
     * stored both in fields and in the arguments bundle.
     */
    public static MarketBookListFragment newBookListInstance(String path, String title, boolean isSearch) {
        MarketBookListFragment f = new MarketBookListFragment();
        f.path = path;
        f.title = title;
        f.isSearch = isSearch;
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("title", title);
        args.putBoolean("isSearch", isSearch);
        f.setArguments(args);
        return f;
    }

    /**
     * Query-mode factory: title stays null, so onCreate adds no options menu and onCreateView
     * hides the toolbar and shows the default heading.
     */
    public static MarketBookListFragment newQueryInstance(String query, boolean isFromLocal) {
        MarketBookListFragment marketBookListFragment = new MarketBookListFragment();
        marketBookListFragment.query = query;
        marketBookListFragment.fromAppSearch = true;
        marketBookListFragment.isFromLocal = isFromLocal;
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putBoolean("isFromLocal", isFromLocal);
        args.putBoolean("fromAppSearch", true);
        marketBookListFragment.setArguments(args);
        return marketBookListFragment;
    }

    /**
     * Inner-book factory: path is null and isSearch is false, so fetchBooks gets only the book
     * string as its last argument.
     */
    public static Fragment newInnerBookInstance(String innerInstalledBook) {
        MarketBookListFragment f = new MarketBookListFragment();
        f.innerInstalledBook = innerInstalledBook;
        Bundle args = new Bundle();
        args.putString("innerInstalledBook", innerInstalledBook);
        f.setArguments(args);
        return f;
    }

    /**
     * refreshOnly true leaves the spinner and error panel alone; updateReceiver uses it to refresh
     * topic lists silently. The filter is reread each call, so a changed preference applies on the
     * next load.
     */
    private void loadBooks(boolean refreshOnly) {
        if (!refreshOnly) {
            showLoading(true);
            setErrorState(false, false);
        }

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
        filter = prefManager.getString("network_library_filter", "all");

        // In path mode the results go straight to this fragment's onBooksLoaded.
        if (!fromAppSearch) {
            libraryHelper.setFilter(filter);
            libraryHelper.fetchBooks(isSearch, path, this, innerInstalledBook);
        } else {
            libraryHelper.setFilter(filter);
            // In query mode fetchBooks runs as a search with the query text, and an anonymous
            // listener merges its online results with local matches before display.
            libraryHelper.fetchBooks(true, query, new BookListData.ItemsListener() {
                @Override
                public void onBooksLoaded(ArrayList<BookListData.BookItem> books) {
                    // buildQuery gives SQL and bind args for the query text. The replace adds an
                    // inner join on books, so only rows whose _id equals an installed book_number
                    // stay. If the SQL lacks that exact substring, the text stays unchanged and no
                    // join is added.
                    BookLogic.QueryData queryData = BookLogic.buildQuery(MarketBookListFragment.this.query);
                    // restrict the offline results to books that are installed locally
                    String sql = queryData.sql.replaceAll("from offline_list_books b", "from offline_list_books b inner join books lb on lb.book_number = b._id");
                    ArrayList<BookListData.BookItem> offlineBooks = new ArrayList<BookListData.BookItem>();
                    // Every row is read in order and turned into a BookItem by readBook, using the
                    // saved server config.
                    Cursor cursor = LibraryDatabase.getInstance().getDatabase().rawQuery(sql, queryData.args);
                    DataManager.ConfigData config = DataManager.getInstance(MyApplication.context).getSavedConfig();
                    if (cursor.moveToFirst()) {
                        do {
                            offlineBooks.add(BookLogic.readBook(cursor, config));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // drop online results that are already among the local ones
                    Iterator<BookListData.BookItem> it = books.iterator();
                    while (it.hasNext()) {
                        BookListData.BookItem b = it.next();
                        Iterator<BookListData.BookItem> it2 = offlineBooks.iterator();
                        while (it2.hasNext()) {
                            BookListData.BookItem t = it2.next();
                            if (t.bookNumber.equals(b.bookNumber)) {
                                it.remove();
                                break;
                            }
                        }
                    }
                    // Local matches come first, then the remaining online items; continuing the
                    // example, the result is [11, 10].
                    offlineBooks.addAll(books);
                    // Calls the fragment's own onBooksLoaded, not the anonymous listener's, so the
                    // usual display path applies.
                    MarketBookListFragment.this.onBooksLoaded(offlineBooks);
                    if (MarketBookListFragment.this.countListener != null) {
                        MarketBookListFragment.this.countListener.onCountChanged(offlineBooks.size());
                    }
                }
            }, "");
        }
    }

    /**
     * Starts a full BookLogic refresh without completion or error callbacks.
     */
    @Override
    public void refreshLibrary() {
        new BookLogic(getActivity()).refresh(true, null, null, true);
    }

    /**
     * Always reports not loading, whatever the spinner shows.
     */
    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Three outcomes: a search with an empty list shows a message; any other non-null list gets a
     * fresh adapter; null sets the error with needsUpdate true, so the refresh button then updates
     * the library. showLoading runs first because it clears any error.
     */
    @Override
    public void onBooksLoaded(ArrayList<BookListData.BookItem> items) {
        books = items;
        showLoading(false);
        if (isSearch && items != null && items.size() == 0) {
            // The message is a fixed literal, not a string resource, so it does not follow the
            // device language.
            showError(true, "نتیجه\u200cای یافت نشد");
        } else if (items != null) {
            if (adapter == null) {
                adapter = new BookListAdapter(items, getActivity(), this.filter);
                bookList.setAdapter(adapter);
            } else {
                // Each adapter registers its own download listener in its constructor, so the old
                // one is removed before a new adapter replaces it; otherwise the stale adapter
                // would keep receiving download callbacks.
                DownloadRecords.getInstance().removeListener(adapter.downloadListener);
                adapter = new BookListAdapter(items, getActivity(), this.filter);
                // New rows: each row's delete and favourite redraw the adapter the row was made by.
                bookList.setAdapter(adapter);
            }
        } else {
            setErrorState(true, true);
        }
    }

    /**
     * The options menu is requested only when a factory supplied a title.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(this.title)) {
            setHasOptionsMenu(true);
        }

        // register library update receiver
        ReceiverUtils.registerReceiver(getActivity(), updateReceiver, new IntentFilter("com.valrovo.action_network_library_updated"));
    }

    /**
     * If the broadcast carries book_update true and a list is loaded, the list is reloaded
     * silently only when it contains a TopicList row; otherwise it is ignored. Any other
     * broadcast, or one that arrives before a list exists, triggers a full reload with the
     * spinner. Example: book_update true with only BookList rows does nothing.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("##### get com.valrovo.action_network_library_updated");
            if (intent.getBooleanExtra("book_update", false) && MarketBookListFragment.this.books != null) {
                Iterator<BookListData.BookItem> it = MarketBookListFragment.this.books.iterator();
                while (it.hasNext()) {
                    BookListData.BookItem i = it.next();
                    if ("TopicList".equals(i.type)) {
                        MarketBookListFragment.this.loadBooks(true);
                        return;
                    }
                }
                return;
            }
            MarketBookListFragment.this.loadBooks(false);
        }
    };

    /**
     * Saved state is restored first because the loadBooks call below depends on mode, path, query
     * and innerInstalledBook. A new BookLogic is made for each view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            fromAppSearch = savedInstanceState.getBoolean("fromAppSearch");
            isFromLocal = savedInstanceState.getBoolean("isFromLocal");
            isSearch = savedInstanceState.getBoolean("isSearch");
            path = savedInstanceState.getString("path");
            title = savedInstanceState.getString("title");
            filter = savedInstanceState.getString("filter");
            innerInstalledBook = savedInstanceState.getString("innerInstalledBook");
        }
        this.libraryHelper = new BookLogic(getActivity());

        View v = inflater.inflate(R.layout.fragment_market_book_list, container, false);
        bookList = (RecyclerView) v.findViewById(R.id.listView);
        loadingBar = (ProgressBar) v.findViewById(R.id.progressBar);
        refreshButton = (Button) v.findViewById(R.id.refresh);
        errorText = (TextView) v.findViewById(R.id.error_text);
        errorLayout = (LinearLayout) v.findViewById(R.id.error_layout);

        // Query mode hides the toolbar, so its search, filter and home buttons are not reachable
        // there.
        v.findViewById(R.id.toolbar).setVisibility(fromAppSearch ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.menu_search).setOnClickListener(this);
        v.findViewById(R.id.menu_filter).setOnClickListener(this);
        v.findViewById(R.id.menu_home).setOnClickListener(this);

        TextView menu_title = (TextView) v.findViewById(R.id.title);

        // Without a title the default network-library heading shows and the home button is hidden.
        if (TextUtils.isEmpty(title)) {
            menu_title.setText(getString(R.string.network_library));
            v.findViewById(R.id.menu_home).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.title)) {
            // Strips a leading number-dash prefix, e.g. "12 - History" becomes "History". The
            // stripped text replaces the field, so saved state keeps it too.
            title = title.replaceAll("^\\s*\\d+\\s*-\\s*", "");
            menu_title.setText(this.title);
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) v.findViewById(R.id.horizontal_scroll);
        // Posted so the scroll runs after layout, when the content width is known; it jumps to the
        // right end.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });

        bookList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The locale language picks the localized action bar title.
        String lang = getActivity().getResources().getConfiguration().locale.getLanguage();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && !TextUtils.isEmpty(title)) {
            actionBar.setTitle(DialogUtils.localize(this.title, lang));
        }
        // When the view is recreated with a list already loaded, it is shown again without
        // fetching; onBooksLoaded then binds a new adapter to the new RecyclerView.
        if (this.books == null) {
            loadBooks(false);
        } else {
            onBooksLoaded(this.books);
        }
        // If an update is needed, the button disables itself and runs a library refresh; cancel,
        // completion and error each re-enable it. An error shows the connection message with
        // needsUpdate false, so the next press only reloads. Without a pending update, a press
        // just reloads.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MarketBookListFragment.this.needsUpdate) {
                    MarketBookListFragment.this.refreshButton.setEnabled(false);
                    BookLogic logic = new BookLogic(MarketBookListFragment.this.getActivity());
                    logic.setOnCancel(new Runnable() {
                        public void run() {
                            MarketBookListFragment.this.refreshButton.setEnabled(true);
                        }
                    });
                    logic.refresh(false, new Runnable() {
                        public void run() {
                            MarketBookListFragment.this.refreshButton.setEnabled(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MarketBookListFragment.this.refreshButton.setEnabled(true);
                            MarketBookListFragment.this.showLoading(false);
                            MarketBookListFragment.this.setErrorState(true, false);
                        }
                    }, false);
                } else {
                    MarketBookListFragment.this.loadBooks(false);
                }
            }
        });
        return v;
    }

    /**
     * Undoes onCreate's registration and detaches the current adapter from DownloadRecords, so no
     * callbacks reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister library update receiver
        getActivity().unregisterReceiver(updateReceiver);
        if (adapter != null)
            DownloadRecords.getInstance().removeListener(adapter.downloadListener);
    }

    /**
     * Writes the same keys that onCreateView reads back, covering every mode field and the current
     * filter.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("path", this.path);
        bundle.putString("title", this.title);
        bundle.putString("filter", this.filter);
        bundle.putBoolean("isSearch", this.isSearch);
        bundle.putString("query", this.query);
        bundle.putBoolean("isFromLocal", this.isFromLocal);
        bundle.putBoolean("fromAppSearch", this.fromAppSearch);
        bundle.putString("innerInstalledBook", this.innerInstalledBook);
    }

    /**
     * Ignored until onCreateView has run, which is when loadingBar is set, because loadBooks
     * touches the views. After that, it swaps the query and reloads with the spinner.
     */
    public void setQuery(String aQuery) {
        if (this.loadingBar == null) {
            return;
        }
        this.query = aQuery;
        loadBooks(false);
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * The button label reads the current needsUpdate, so setErrorState stores the flag before
     * calling this.
     */
    public void showError(boolean show, String message) {
        this.refreshButton.setText(this.needsUpdate ? R.string.update_library_network : R.string.try_again);
        this.errorText.setText(message);
        this.errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * needsUpdate true picks the library-needs-update message, false the server-connection
     * message.
     */
    public void setErrorState(boolean show, boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        showError(show, getString(needsUpdate ? R.string.network_library_need_update : R.string.server_connection_error));
    }

    /**
     * Spinner and list are shown one at a time. Every call also hides the error panel and resets
     * needsUpdate to false, so callers set any error after this.
     */
    public void showLoading(boolean show) {
        this.loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.bookList.setVisibility((!show) ? View.VISIBLE : View.GONE);
        setErrorState(false, false);
    }

    /**
     * One list row. viewType 0 (BookList items) shows cover, author and info; other types hide
     * them and get a padded title. The book field changes on each bind, and the click handlers
     * read it at click time, so they follow recycling.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        BookListData.BookItem book;
        private final ImageLoader imageLoader;
        private final ImageView coverImage;
        private final ImageView favoriteIcon;
        private final ImageView deleteButton;
        private final TextView titleText;
        private final TextView infoText;
        private final ProgressBar downloadProgress;
        private final TextView downloadText;
        private final boolean isBookRow;
        private final TextView authorText;
        private final String language;
        private final int currentTextColor;
        private final View koliIcon;
        private final TextView innerCountText;
        private final int greenColor;
        /**
         * Used to start intents, build dialogs and reach the library database.
         */
        private FragmentActivity activity;


        /**
         * TopicList rows open MarketActivity with the item's path and whitespace-collapsed title.
         * BookList rows with a non-empty picLink open ScrollingActivity with the book's details.
         * Concatenating with "" turns a null type into "null", so neither branch matches and
         * nothing opens.
         */
        static void openBook(BookViewHolder holder) {
            String title;
            if ("TopicList".equals("" + holder.book.type)) {
                title = holder.book.title.replaceAll("\\s+", " ");
                Intent intent = new Intent(holder.activity, MarketActivity.class);
                intent.putExtra("path", holder.book.path);
                intent.putExtra("title", title);
                holder.activity.startActivity(intent);
            }
            if ("BookList".equals("" + holder.book.type)) {
                if (holder.book.path + "&session=" + UserAccount.getInstance(holder.activity).getSession() != null) {
                    if (!TextUtils.isEmpty(holder.book.picLink)) {
                        Intent intent;
                        intent = new Intent(holder.activity, ScrollingActivity.class);
                        // The page image path is built from the saved config and the book number
                        // parsed as an int; a non-numeric bookNumber throws NumberFormatException
                        // here.
                        intent.putExtra("pic", PageImagePaths.buildPagePath(DataManager.getInstance(MyApplication.context).getSavedConfig(), Integer.parseInt(holder.book.bookNumber)));
                        intent.putExtra("title", holder.book.title);
                        intent.putExtra("author", holder.book.author);
                        intent.putExtra("book_number", holder.book.bookNumber);
                        intent.putExtra("link", holder.book.link);
                        intent.putExtra("version", holder.book.version);
                        holder.activity.startActivity(intent);
                    }
                }
            }
        }

        /**
         * Listeners are wired once per holder. The row body opens the book; delete asks for
         * confirmation, showing the title, and passes the click listener, row view and adapter to
         * DeleteConfirmListener; favourite toggles and persists the flag.
         */
        public BookViewHolder(final View itemView, FragmentActivity thisActivity, int viewType, String filter, final View.OnClickListener clickListener, final BookListAdapter adapter) {
            super(itemView);
            this.activity = thisActivity;
            this.imageLoader = ImageLoaderHolder.getImageLoader(thisActivity);
            this.coverImage = (ImageView) itemView.findViewById(R.id.book_cover);
            this.favoriteIcon = (ImageView) itemView.findViewById(R.id.favorite);
            this.koliIcon = itemView.findViewById(R.id.koli);
            this.deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            this.downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            this.titleText = (TextView) itemView.findViewById(R.id.textView1);
            this.authorText = (TextView) itemView.findViewById(R.id.textView2);
            this.infoText = (TextView) itemView.findViewById(R.id.textView3);
            this.downloadText = (TextView) itemView.findViewById(R.id.download_text);
            this.innerCountText = (TextView) itemView.findViewById(R.id.inner_count);
            this.currentTextColor = downloadText.getCurrentTextColor();
            // Green marks installed books; currentTextColor, taken from the layout, restores the
            // normal colour when a recycled row shows an uninstalled book.
            this.greenColor = thisActivity.getResources().getColor(android.R.color.holo_green_dark);
            itemView.findViewById(R.id.clickable_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookViewHolder.openBook(BookViewHolder.this);
                }
            });
            this.deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MaterialDialog dlg = new MaterialDialog(activity, ModalDialog.INSTANCE);
                    dlg.message(null, activity.getString(R.string.delete_book_message) + "\n\n" + BookViewHolder.this.book.title, null);
                    dlg.negativeButton(R.string.no, null, null);
                    dlg.positiveButton(android.R.string.ok, null, new DeleteConfirmListener(this, itemView, adapter));
                    dlg.show();
                }
            });
            this.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles 0 to 1 and any other value to 0, saves the flag to the library
                    // database, then redraws every row.
                    BookViewHolder.this.book.favorite = BookViewHolder.this.book.favorite == 0 ? 1 : 0;
                    LibraryDatabase.getInstance().setBookFavorite(BookViewHolder.this.book.bookNumber, BookViewHolder.this.book.favorite == 1);
                    adapter.notifyDataSetChanged();
                }
            });

            // Matches getItemViewType, which returns 0 only for BookList items.
            this.isBookRow = viewType == 0;
            int visibility = this.isBookRow ? View.VISIBLE : View.GONE;

            this.authorText.setVisibility(visibility);
            this.infoText.setVisibility(visibility);
            this.coverImage.setVisibility(visibility);
            this.language = thisActivity.getResources().getConfiguration().locale.getLanguage();

            // The download label uses the adapter's shared click listener, which finds this holder
            // through the tag set in bind.
            this.downloadText.setOnClickListener(clickListener);

            // Non-book rows get 30dp padding on all sides, converted to pixels; on a density of
            // 2.0 that is 60px. Margins are cleared and the app typeface is applied.
            if (viewType != 0) {
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        30, thisActivity.getResources().getDisplayMetrics());
                titleText.setPadding(padding, padding, padding, padding);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                titleText.setLayoutParams(params);
                titleText.setTypeface(MyApplication.getTypeface(), Typeface.NORMAL);
            }
        }


        /**
         * INVISIBLE keeps the label's space while the progress bar shows, so the row layout does
         * not shift.
         */
        public void setDownloadState(boolean downloading) {
            this.downloadText.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
            this.downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }

        /**
         * Resets every view state because holders are recycled. It resolves bookId and favourite
         * from the library database the first time (value -1) and stores them on the item, so
         * later binds skip the queries.
         */
        public void bind(BookListData.BookItem bookItem, int index) {
            this.book = bookItem;
            boolean showInfo = true;
            bookItem.prepare();
            this.coverImage.setImageResource(R.drawable.empty_book_cover);
            this.imageLoader.displayImage(bookItem.picLink, coverImage);
            System.out.println("item.picLink = " + bookItem.picLink);
            this.downloadProgress.setVisibility(View.GONE);
            this.downloadText.setTag(this);
            // A resolved bookId above 0 marks the book as installed in the branch below.
            if (bookItem.bookId == -1 && isBookRow) {
                bookItem.bookId = LibraryDatabase.getInstanceWithContext(activity).findBookIdByNumber(bookItem.bookNumber);
            }
            if (bookItem.favorite == -1 && isBookRow) {
                bookItem.favorite = LibraryDatabase.getInstanceWithContext(activity).isBookFavorite(bookItem.bookNumber + "") ? 1 : 0;
            }
            // Defaults first: no progress, and delete, favourite, the koli icon and the inner
            // count all hidden; the branches below turn on what applies.
            setDownloadState(false);
            this.deleteButton.setVisibility(View.GONE);
            this.favoriteIcon.setVisibility(View.GONE);
            this.koliIcon.setVisibility(View.GONE);
            this.innerCountText.setVisibility(View.GONE);
            if (isBookRow) {
                this.titleText.setText(Html.fromHtml(bookItem.getLocalizedTitle(this.language)));
                this.authorText.setText(bookItem.author);
                // A size of "-1" hides the downloads and size line.
                if ("-1".equals(bookItem.size)) {
                    showInfo = false;
                }
                this.infoText.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                bookItem.prepare();
                this.infoText.setText(Html.fromHtml(String.format("<b>%s: </b>%s   <b>%s: </b>%s", activity.getString(R.string.download_2), DialogUtils.formatCount(bookItem.downloads, this.language), activity.getString(R.string.size), DialogUtils.formatFileSize(bookItem.size, this.language))));
                // the book is already installed locally
                if (bookItem.bookId > 0) {
                    downloadText.setText(activity.getString(R.string.study));
                    downloadText.setTextColor(greenColor);
                    deleteButton.setVisibility(View.VISIBLE);
                    favoriteIcon.setVisibility(View.VISIBLE);
                    Drawable favorite;
                    if (bookItem.favorite == 1) {
                        favorite = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_favorite_black_18dp);
                        favorite.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.red_soft_light),
                                android.graphics.PorterDuff.Mode.SRC_IN);
                    } else {
                        favorite = AppCompatDrawableManager.get().getDrawable(itemView.getContext(), R.drawable.ic_favorite_border_black_18dp);
                        DrawableCompat.setTint(favorite, itemView.getContext().getResources().getColor(R.color.gray_dark_4));
                    }
                    favoriteIcon.setImageDrawable(favorite);
                } else {
                    downloadText.setText(activity.getString(R.string.download_1));
                    downloadText.setTextColor(currentTextColor);
                }
                // The koliIcon shows when the link contains "-koli.ghm" anywhere, in any letter
                // case.
                if (!TextUtils.isEmpty(bookItem.link) && bookItem.link.matches("(?i).*-koli\\.ghm.*")) {
                    this.koliIcon.setVisibility(View.VISIBLE);
                }
                // status 1: downloading, status 2: installing
                setDownloadState(bookItem.status == 1);
                // Status 1 shows the progress bar; status 2 replaces the label with small grey
                // installing text; any other status leaves the download or study label.
                if (bookItem.status != 2) {
                    return;
                }
                downloadText.setText(Html.fromHtml("<small><small><font color='#9e9e9e'>" + activity.getString(R.string.installing) + "</font></small></small>"));
                return;
            }
            // Non-book rows strip the number-dash prefix and show the item count. If innerCount is
            // positive, the count moves to innerCountText, which opens the book, and the label
            // shows a green underlined count of local books. Example: count 40 with innerCount 3
            // puts the count-40 text in innerCountText and "3" plus the downloaded-book text in
            // the label.
            String tmpTitle = bookItem.getLocalizedTitle(this.language);
            String desc = tmpTitle.replaceAll("^\\s*\\d+\\s*-\\s*", "");
            this.titleText.setText(Html.fromHtml(desc));
            String infoTitle = activity.getString(R.string.count) + " " + DialogUtils.formatCount(bookItem.count, language);
            final Spanned text;
            if (bookItem.innerCount > 0) {
                this.innerCountText.setVisibility(View.VISIBLE);
                this.innerCountText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openBook(BookViewHolder.this);
                    }
                });

                this.innerCountText.setText(Html.fromHtml(infoTitle));
                text = Html.fromHtml("<small><font color='#23b576'><u>" + DialogUtils.formatCount((int) bookItem.innerCount, language) + " " + activity.getString(R.string.downloaded_book) + "</u></font></small>");
            } else {
                text = Html.fromHtml(infoTitle);
            }
            downloadText.setText(text);


        }
    }

    /**
     * Owns the item list and one DownloadListener registered in its constructor; whoever replaces
     * or drops an adapter must unregister that listener, as the fragment does.
     */
    public static class BookListAdapter extends RecyclerView.Adapter {
        /**
         * Shared handler for each row's download label. BookList rows run handleBookAction and
         * redraw. Other rows with innerCount above 0 open MarketActivity with the row's path as
         * innerInstalledBook and a suffixed title. Other rows do nothing.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                BookViewHolder holder = (BookViewHolder) view.getTag();
                if ("BookList".equals("" + holder.book.type)) {
                    BookListAdapter.handleBookAction(BookListAdapter.this, holder);
                    BookListAdapter.this.notifyDataSetChanged();
                } else if (holder.book.innerCount > 0) {
                    String title = holder.book.title.replaceAll("\\s+", " ");

                    Intent intent = new Intent(BookListAdapter.this.activity, MarketActivity.class);
                    intent.putExtra("innerInstalledBook", holder.book.path);
                    intent.putExtra("title", title + " - کتاب\u200cهای محلی");
                    BookListAdapter.this.activity.startActivity(intent);
                }
            }
        };
        DownloadListener downloadListener = new DownloadListener();
        private FragmentActivity activity;
        private ArrayList<BookListData.BookItem> items;
        private String filter;


        /**
         * Updates item.status by download id; items are found through findItemById with a
         * DownloadIdMatcher.
         */
        class DownloadListener extends com.valrovo.net.download.DownloadListener<BookListData.BookItem> {
            DownloadListener() {
            }

            @Override
            public void onProgress(BaseDownloadTask item, int id, int state) {
                setDownloading(true, item.getId());
            }

            @Override
            public void onStopSuccessful(final BaseDownloadTask downloadItem) {
                // After a finished download the row is shown as installing (status 2) until
                // BookInstaller calls back. Both callbacks reset the row the same way through
                // setDownloading(false).
                DownloadStore.getInstance().remove(downloadItem.getId());
                // This must run before status is set to 2, because setDownloading(false) writes 0
                // and would overwrite it.
                setDownloading(false, downloadItem.getId());
                BookListData.BookItem item = (BookListData.BookItem) findItemById(downloadItem.getId(), items, new DownloadIdMatcher(this));
                if (item != null) {
                    item.status = 2;
                    notifyDataSetChanged();
                }
                // Installs the downloaded file. Both callbacks reset status to 0 and clear bookId,
                // so the next bind looks up the install again.
                BookInstaller.install(new File(downloadItem.getTargetFilePath()), MyApplication.context, new Runnable() {
                    public void run() {
                        setDownloading(false, downloadItem.getId());
                        notifyDataSetChanged();
                    }
                }, new Runnable() {
                    public void run() {
                        setDownloading(false, downloadItem.getId());
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onStopUnSuccessful(BaseDownloadTask downloadItem) {
                DownloadStore.getInstance().remove(downloadItem.getId());
                setDownloading(false, downloadItem.getId());
            }

            /**
             * Syncs DownloadStore, then sets status to 1 or 0. When not downloading, bookId goes
             * back to -1 so bind re-queries the database. It redraws only when the value changes;
             * for example, old 2 with false gives 0 and redraws, while old 0 with false does not.
             */
            public void setDownloading(boolean downloading, int id) {
                BookListData.BookItem item;
                DownloadStore.getInstance().sync();
                item = (BookListData.BookItem) findItemById(id, items, new DownloadIdMatcher(this));
                if (item != null) {
                    int old = item.status;
                    item.status = downloading ? 1 : 0;
                    if (!downloading) {
                        item.bookId = -1;
                    }
                    if ((downloading ? 1 : 0) != old) {
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Each instance adds its own listener to DownloadRecords, so replaced adapters must remove
         * theirs.
         */
        public BookListAdapter(ArrayList<BookListData.BookItem> items, FragmentActivity activity, String filter) {
            this.items = items;
            this.activity = activity;
            this.filter = filter;
            DownloadRecords.getInstance().registerListener(downloadListener);
        }

        /**
         * Clears every status to 0, including installing (2), then marks each recorded download as
         * downloading or not from FileDownloader's status for its id and path, and finally
         * redraws.
         */
        public void refreshDownloadStatus() {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).status = 0;
            }
            List<DownloadItem> list = DownloadRecords.getInstance().getDownloads();
            for (int i = 0; i < list.size(); i++) {
                DownloadItem item = list.get(i);
                byte st = FileDownloader.getImpl().getStatus(item.getId(), item.getPath());
                System.out.println("### refresh listener " + item + " status = " + st);
                // statuses that count as a download still in progress
                if (st == 1
                        || st == 6
                        || st == 2
                        || st == 3)
                    downloadListener.setDownloading(true, item.getId());
                else
                    downloadListener.setDownloading(false, item.getId());
            }
            notifyDataSetChanged();
        }

        /**
         * Installed books (bookId above 0) open in a new task. Otherwise a book with a link is
         * marked status 1, its download starts with this adapter's listener, and rows redraw. With
         * no link, a toast shows: library-needs-update if no config is saved, otherwise
         * book-not-exist.
         */
        static void handleBookAction(BookListAdapter adapter, BookViewHolder holder) {
            Context context;
            int errorMsg;
            BookListData.BookItem item = holder.book;
            if (item.bookId > 0) {
                BookOpener.getInstance(adapter.activity).openBookNewTask(item.bookId, true);
                return;
            }
            DataManager.ConfigData config = DataManager.getInstance(MyApplication.context).getSavedConfig();
            if (item.link == null && config == null) {
                context = MyApplication.context;
                errorMsg = R.string.network_library_need_update;
            } else if (item.link != null) {
                holder.book.status = 1;
                DownloadManager.getInstance().startDownload(item.title, item.author, item.link, item.bookNumber, item.version, adapter.downloadListener);
                adapter.notifyDataSetChanged();
                return;
            } else {
                context = MyApplication.context;
                errorMsg = R.string.book_not_exist;
            }
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((BookViewHolder) holder).bind(this.items.get(position), position);
        }

        /**
         * Both view types inflate the same layout; the holder adapts it by viewType.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_list_horiz, parent, false);
            return new BookViewHolder(itemView, activity, viewType, this.filter, this.clickListener, this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * BookList items are type 0; any other type, including null (compared as "null"), is type
         * 1.
         */
        @Override
        public int getItemViewType(int position) {
            return !"BookList".equals("" + items.get(position).type) ? 1 : 0;
        }
    }

    /**
     * Receives the merged local-plus-online result count after each query-mode load.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }
}
