/*
 * Shows a book's detail screen. Header data comes from launch extras or, for a VIEW link, from the
 * offline catalogue. The metadata panel is filled by a JSON request whose result reaches
 * onResponse or onErrorResponse here. The install button opens the installed book or starts a
 * download or update, and one shared download callback drives the progress bar and installs the
 * file when the matching task ends. Subject labels open market listings, sibling volumes are
 * listed when known, and onResume posts a digital-access request.
 */
package ir.valrovo.reader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.valrovo.market.MarketActivity;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.net.download.DownloadRecords;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookInstaller;
import com.valrovo.reader.gui.logic.BookLogic;
import com.google.android.material.appbar.AppBarLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import app.notes.BookOpener;
import app.account.ServerConfig;
import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.network.DataManager;
import app.network.ImageLoaderHolder;
import app.dialog.DialogUtils;
import app.reader.ui.LocaleManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import model.DownloadItem;

import org.json.JSONException;
import org.json.JSONObject;

import settings.Settings;

import app.session.SessionIds;

import java.io.File;
import java.util.ArrayList;

public class ScrollingActivity
        extends AppCompatActivity
        implements Response.ErrorListener, Response.Listener<JSONObject> {

    public static final int NO_FLAGS = 0;
    private View contentLayout;
    private View contentProgressView;
    private View errorLayout;
    private View refreshButton;
    private String language;
    private CoordinatorLayout mainLayout;
    private AppBarLayout appBarLayout;
    private ImageView backdropImage;
    private TextView title;
    private TextView yearView;
    private TextView publisherView;
    private TextView author;
    private TextView languageView;
    private TextView subject1View;
    private TextView subject2View;
    private TextView subject3View;
    private TextView pagesView;
    private TextView volumeView;
    private TextView bookNumberView;
    private TextView downloadCountView;
    private TextView sizeView;
    private TextView bookTypeView;
    private ExpandableTextView description;
    private String bookTitle;
    private String bookAuthor;
    String bookLink;
    private String bookVersion;
    private View volumeListView;
    private ProgressBar progressBar;
    private String bookNumber;
    private DownloadItem downloadItem;
    private View installButton;
    private View donateButton;

    /**
     * (false, false) shows only the spinner while a request is pending. (true, false) shows only
     * the content, and (false, true) shows only the error panel with its refresh button.
     */
    private void setLoadingState(boolean loaded, boolean failed) {
        contentLayout.setVisibility(loaded ? View.VISIBLE : View.GONE);
        contentProgressView.setVisibility(loaded || failed ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    private TextView installText;
    /**
     * One callback object serves every download started or watched here. It ignores tasks whose id
     * differs from the current downloadItem, so other downloads in the shared manager leave this
     * screen alone.
     */
    private FileDownloadListener downloadListener =
            DownloadManager.getInstance().createCallback(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadComplete(BaseDownloadTask download) {

                    if (downloadItem != null && downloadItem.getId() == download.getId()) {

                        // The button is disabled during installation so a second tap starts
                        // nothing. The success runnable re-enables it and reloads bookInfo from
                        // the library, which makes the next tap open the installed copy.
                        installText.setText(R.string.installing);
                        installText.setEnabled(false);
                        BookInstaller.install(new File(downloadItem.getPath()), MyApplication.context, new Runnable() {
                            @Override
                            public void run() {
                                installText.setText(R.string.study);
                                installText.setEnabled(true);
                                bookInfo = LibraryDatabase.getInstance().getBookByNumber(bookNumber);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }

                @Override
                public ProgressBar getProgressBar(BaseDownloadTask download) {
                    // Returning null for other tasks keeps their progress off this screen's bar.
                    return downloadItem != null && downloadItem.getId() == download.getId() ? progressBar : null;
                }
            });

    private BookEntry bookInfo;

    /**
     * A book absent from the library, or with its cover missing, gets a fresh download. An
     * installed book whose onlineVersion exceeds version gets an update download, and an
     * up-to-date book returns with nothing done. After either download, downloadItem is re-read
     * from DownloadRecords so the callback's id check matches the new task.
     */
    static void startOrOpenBook(ScrollingActivity activity) {
        if ((activity.bookInfo == null) || (activity.bookInfo.isPicMissing())) {
            DownloadManager.getInstance().startDownload(activity.bookTitle, activity.bookAuthor,
                    activity.bookLink, activity.bookNumber, activity.bookVersion,
                    activity.downloadListener);
        } else if (activity.bookInfo.onlineVersion > activity.bookInfo.version) {
            app.booklist.BookOpener.downloadBook(activity.bookInfo, activity.downloadListener);
        } else {
            return;
        }
        activity.downloadItem = DownloadRecords.getInstance().findItem(activity.bookNumber);
    }

    @Override
    public void onResponse(JSONObject response) {
        // The content is shown before parsing, so a JSONException partway through leaves later
        // fields at their layout text while earlier ones are already filled.
        setLoadingState(true, false);
        try {
            yearView.setText(getMetaField(response, "year", "-"));
            publisherView.setText(getMetaField(response, "publisher_name", "-"));
            String lang = getMetaField(response, "lang", "-");

            languageView.setText(lang);
            pagesView.setText(getMetaField(response, "totalpages", "-"));
            String volume = getMetaField(response, "jeld_num", "-");
            // jeld_koli picks the volume label. "1" gives the all-volumes text plus jeld_count.
            // "0" gives jeld_num, the literal separator and jeld_count, so 2 and 5 are joined
            // around it. Any other value keeps jeld_num alone.
            if (response.has("jeld_koli") && response.getString("jeld_koli").equals("1")) {
                volume = getString(R.string.volume_from_1_to) + " " + getMetaField(response, "jeld_count", "1");
            }
            if (response.has("jeld_koli") && response.getString("jeld_koli").equals("0")) {
                volume = volume + " از " + getMetaField(response, "jeld_count", "1");
            }
            volumeView.setText(volume);

            // Subject names are read under a key ending in the lowercase language, for example
            // main_subject_name_en. A leading number and dash are stripped, so "12 - History"
            // shows as History, underlined. Each tag keeps the subject id ("0" by default), which
            // the click listener passes on as the market path.
            subject1View.setText(Html.fromHtml("<font " + "" + "><u>" + getMetaField(response, "main_subject_name_" + language.toLowerCase(), "").replaceAll("^\\s*\\d+\\s*-\\s*", "") + "</u></font>"));
            subject1View.setTag(getMetaField(response, "main_subject_id", "0"));
            subject2View.setText(Html.fromHtml("<font " + "" + "><u>" + getMetaField(response, "first_subject_name_" + language.toLowerCase(), "").replaceAll("^\\s*\\d+\\s*-\\s*", "") + "</u></font>"));
            subject2View.setTag(getMetaField(response, "subject_" + "1", "0"));
            subject3View.setText(Html.fromHtml("<font " + "" + "><u>" + getMetaField(response, "second_subject_name_" + language.toLowerCase(), "").replaceAll("^\\s*\\d+\\s*-\\s*", "") + "</u></font>"));
            subject3View.setTag(getMetaField(response, "subject_" + "2", "0"));

            bookNumberView.setText(getMetaField(response, "id", "-"));
            // Counts and file sizes skip getMetaField and use the language-aware formatters,
            // falling back to "-" when the key is absent.
            downloadCountView.setText(response.has("download_count") ? DialogUtils.formatCount(response.getString("download_count"), language) : "-");
            sizeView.setText(response.has("file_size") ? DialogUtils.formatFileSize(response.getString("file_size"), language) : "-");
            bookTypeView.setText(getMetaField(response, "type", "-"));
            description.setText(getMetaField(response, "book_desc", "-"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so its effect is in place when the
        // layout is inflated. language is read afterwards, for localizing texts and building
        // subject keys.
        LocaleManager.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);
        language = LocaleManager.resolveLocale(getApplicationContext()).getLanguage();
        mainLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        title = (TextView) findViewById(R.id.title);
        author = (TextView) findViewById(R.id.author);
        yearView = (TextView) findViewById(R.id.year);
        publisherView = (TextView) findViewById(R.id.publisher);
        languageView = (TextView) findViewById(R.id.lang);
        subject1View = (TextView) findViewById(R.id.subject_1);
        subject2View = (TextView) findViewById(R.id.subject_2);
        subject3View = (TextView) findViewById(R.id.subject_3);
        bookNumberView = (TextView) findViewById(R.id.book_number);
        downloadCountView = (TextView) findViewById(R.id.download_count);
        sizeView = (TextView) findViewById(R.id.size);
        bookTypeView = (TextView) findViewById(R.id.book_type);
        description = (ExpandableTextView) findViewById(R.id.expand_text_view);
        volumeListView = findViewById(R.id.volume_list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        installButton = findViewById(R.id.install);
        installText = (TextView) findViewById(R.id.install_text);
        donateButton = findViewById(R.id.donate);
        contentLayout = findViewById(R.id.content);

        contentProgressView = findViewById(R.id.content_progress);
        errorLayout = findViewById(R.id.error_layout);
        refreshButton = findViewById(R.id.refresh);

        pagesView = (TextView) findViewById(R.id.pages);
        volumeView = (TextView) findViewById(R.id.volume);

        backdropImage = (ImageView) findViewById(R.id.backdrop);
        // Posted so it runs after layout, when the backdrop has a measured height. A 600-pixel
        // cover asks the behavior to consume a 300-pixel scroll.
        appBarLayout.post(new Runnable() {
            @Override
            public void run() {
                int height = backdropImage.getHeight();

                // Start with the app bar collapsed by half of the cover height.
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                behavior.onNestedPreScroll(mainLayout, appBarLayout, null, 0, (int) (height * 0.5), new int[]{0, 0}, ViewCompat.TYPE_TOUCH);
            }
        });


        String pic = getIntent().getStringExtra("pic");
        bookTitle = getIntent().getStringExtra("title");
        bookAuthor = getIntent().getStringExtra("author");
        bookNumber = getIntent().getStringExtra("book_number");
        bookLink = getIntent().getStringExtra("link");
        bookVersion = getIntent().getStringExtra("version");


        // With no book_number extra, a VIEW link supplies it: the digits after Book/ are kept,
        // matched regardless of case, so /book/1234/x yields 1234. A path with no such part is
        // left whole, and parseInt then throws into the empty catch.
        if (TextUtils.isEmpty(bookNumber)) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                bookNumber = getIntent().getData().getPath().replaceAll("(?i).*Book/(\\d+).*", "$1");
                try {
                    final int bookId = Integer.parseInt(bookNumber);
                    final String bookFile = BookLogic.getBookFile(bookId);
                    BookEntry offlineBook = app.booklist.BookOpener.loadOfflineBook(bookId);
                    DataManager.ConfigData savedConfig = DataManager.getInstance(this).getSavedConfig();
                    boolean found = false;
                    // Header data comes from the offline catalogue only when a saved config exists
                    // and the book has a file name. The cover URL swaps a trailing .ghm for .png
                    // under baseFileUrl/png/, so abc.ghm becomes baseFileUrl/png/abc.png.
                    if (savedConfig != null) {
                        if (!TextUtils.isEmpty(bookFile)) {
                            bookLink = BookLogic.buildBookPath(bookFile, offlineBook.bookNumber + "");
                            pic = savedConfig.baseFileUrl + "/png/" + bookFile.replaceAll("\\.ghm$", ".png");
                            bookTitle = offlineBook.title;
                            bookAuthor = offlineBook.author;
                            found = true;
                        }
                    }
                    // Otherwise a toast says a network library is needed. Once ensureNetwork runs
                    // its callback, the book is opened online with the parsed id.
                    if (!found) {
                        Toast.makeText(this, R.string.download_book_needs_networl_library, Toast.LENGTH_SHORT).show();
                        app.booklist.BookOpener.ensureNetwork(this, new Runnable() {

                            @Override
                            public void run() {
                                app.booklist.BookOpener.openBook(ScrollingActivity.this, bookId);
                            }
                        });

                    }
                } catch (Exception e) {

                }

            }
        }

        // The label mirrors the choice startOrOpenBook makes: study for an installed current book,
        // update when onlineVersion is higher, and download when the book is absent or its cover
        // is missing.
        bookInfo = LibraryDatabase.getInstance().getBookByNumber(bookNumber);
        if ((bookInfo != null) && (!bookInfo.isPicMissing())) {
            String str = getString(R.string.study);
            if (bookInfo.onlineVersion > bookInfo.version) {
                str = getString(R.string.update);
            }
            installText.setText(str);
        } else {
            installText.setText(R.string.download_1);
        }


        // The placeholder is set first, so it stays visible while the image loader fetches pic.
        if (!TextUtils.isEmpty(pic)) {
            backdropImage.setImageResource(R.drawable.empty_book_cover);
            ImageLoaderHolder.getImageLoader(this).displayImage(pic, backdropImage);
        }
        title.setText(Html.fromHtml(DialogUtils.localize(bookTitle, language)));
        author.setText(DialogUtils.localize(bookAuthor, language));


        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An installed, current book is opened in a new task. startOrOpenBook still runs
                // afterwards but returns at once in that case, so each tap takes only one action.
                if ((bookInfo != null) && (!bookInfo.isPicMissing()) && (bookInfo.onlineVersion <= bookInfo.version)) {
                    BookOpener.getInstance(ScrollingActivity.this).openBookNewTask(bookInfo.id, true);
                }
                ScrollingActivity.startOrOpenBook(ScrollingActivity.this);
            }
        });

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists the card and PayPal options in that order. DonateClickListener
                // receives the index of the chosen item.
                DonateClickListener listener = new DonateClickListener(ScrollingActivity.this);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ScrollingActivity.this);
                dialogBuilder.setTitle(R.string.payment_method).setItems(new String[]{
                        getString(R.string.atm_cards), getString(R.string.paypal)
                }, listener);
                dialogBuilder.create().show();

            }
        });
        downloadItem = DownloadRecords.getInstance().findItem(bookNumber);
        // An earlier download record for this book reattaches the shared callback, so progress and
        // completion reach this screen again. The bar is shown only when the status falls outside
        // the list below.
        if (downloadItem != null) {
            byte status = FileDownloader.getImpl().getStatus(downloadItem.getId(), downloadItem.getPath());
            int i;
            // The progress bar stays hidden for these statuses.
            if ((status == -3) || (status == -1) || (status == 4) || (status == -2) || (status == -4) || (status == 0)) {
                i = 1;
            } else {
                i = 0;
            }
            byte b;
            if (i != 0) {
                b = View.GONE;
            } else {
                b = View.VISIBLE;
            }
            progressBar.setVisibility(b);
            progressBar.setMax(0);
            progressBar.setMax(0);
            System.out.println(" total = " + 0 + " sofar = " + 0);
            DownloadRecords.getInstance().registerListener(downloadListener);
        }
        // All three subject labels share one listener. It opens MarketActivity with the view's tag
        // as path and its shown text as title.
        View.OnClickListener localOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MarketActivity.class);
                intent.putExtra("path", (String) view.getTag());
                intent.putExtra("title", ((TextView) view).getText());
                startActivity(intent);
            }
        };
        subject1View.setOnClickListener(localOnClickListener);
        subject2View.setOnClickListener(localOnClickListener);
        subject3View.setOnClickListener(localOnClickListener);
        refreshButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                loadBookMeta();

            }
        });
        // Metadata is requested once here; the refresh button repeats the same request after an
        // error.
        loadBookMeta();
        // Volume rows are built only for a purely numeric book number. A number above 1000000,
        // such as 1000123000, gives bn = 1000123 - 1000000 = 123 and marks the list for an
        // all-volumes entry. The first entry equal to the current number is dropped, so the open
        // book is not listed.
        if (!TextUtils.isEmpty(bookNumber) && TextUtils.isDigitsOnly(bookNumber)) {
            int parsedNumber = Integer.parseInt(bookNumber);
            int bn = parsedNumber;
            int valid = 1;
            // Numbers above 1000000 are mapped to bn = number / 1000 - 1000000.
            if (bn > 1000000) {
                valid = 0;
                bn = bn / 1000 - 1000000;
            }
            ArrayList<int[]> volumes = BookLogic.Volumes.getVolumes(bn);
            for (int i = 0; i < volumes.size(); i++) {
                if (volumes.get(i)[0] == parsedNumber) {
                    volumes.remove(i);
                    break;
                }
            }
            // volumeCount is taken before the all-volumes entry is inserted, so the panel appears
            // only when at least one other volume remains.
            int volumeCount = volumes.size();
            if (valid == 0) {
                volumes.add(0, new int[]{bn, -1});
            }
            if ((volumeCount > 0)) {
                volumeListView.setVisibility(View.VISIBLE);
                LinearLayout volumeListView = (LinearLayout) this.volumeListView.findViewById(R.id.volume_list_container);

                View.OnClickListener listener = new TocClickListener(this, volumes);
                // Each row's tag is its index in volumes, which TocClickListener uses to find the
                // entry. The entry with -1 as its second value is titled all volumes and shows a
                // range ending at the list size; the others show their volume number.
                for (int i = 0; i < volumes.size(); i++) {
                    View topicsFrame = FrameLayout.inflate(this, R.layout.volume_vertical, null);
                    topicsFrame.setTag(new Integer(i));
                    topicsFrame.setOnClickListener(listener);
                    TextView textView = (TextView) topicsFrame.findViewById(R.id.text);
                    if (volumes.get(i)[1] == -1) {
                        ((TextView) topicsFrame.findViewById(R.id.text_title)).setText(R.string.all_volumes);
                        textView.setText(DialogUtils.formatDigits("1 - " + volumes.size()));
                    } else {
                        textView.setText(DialogUtils.formatDigits((volumes.get(i)[1]) + ""));
                    }
                    volumeListView.addView(topicsFrame);
                }
            }
        }


    }


    @Override
    protected void onDestroy() {
        // Unregisters the shared callback so DownloadRecords stops sending events to this
        // destroyed screen.
        DownloadRecords.getInstance().removeListener(downloadListener);
        super.onDestroy();
    }

    /**
     * Runs on every resume, but only when a config object is loaded. A missing getDigitalUrl key
     * throws JSONException, which is printed, and no request is sent. Method 1 is Volley's POST,
     * carrying session and book id as the JSON body, with UrlStateCallback handling the reply.
     */
    @Override
    protected void onResume() {
        super.onResume();

        JSONObject conf = Settings.ConfigHolder.get().data;
        if (conf != null) {
            String session = SessionIds.getSession(getApplicationContext());
            // The request is sent even when the session is empty.
            TextUtils.isEmpty(session);
            try {
                String url = conf.getString("getDigitalUrl");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("session", SessionIds.getSession(getApplicationContext()));
                jsonObject.put("id", bookNumber);
                JsonObjectRequest request = new JsonObjectRequest(1, url, jsonObject, new UrlStateCallback(this, true), new NoopFailureCallback(this));
                DataManager.getInstance(MyApplication.context).addRequest(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes the field's string when it is present and not JSON null, else the default, and
     * localizes either for the current language. For example, {"year": null} gives "-" localized.
     */
    String getMetaField(JSONObject jsonObject, String field, String defaultValue) throws JSONException {
        return DialogUtils.localize(jsonObject.has(field) && !JSONObject.NULL.equals(jsonObject.get(field)) ? jsonObject.getString(field) : defaultValue, language);
    }

    /**
     * Queues a GET with this activity as both listeners, then shows the spinner. Volley delivers
     * the reply later on the main thread, so it is handled after this state change.
     */
    private void loadBookMeta() {
        String url = ServerConfig.baseUrl() + "/api/book_meta_info.php?desc=1&id=" + bookNumber + "&session=" + SessionIds.getSession(this);
        DataManager.getInstance(this).addRequest(new JsonObjectRequest(url, this, this));
        setLoadingState(false, false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Shows the error panel, whose refresh button calls loadBookMeta again.
        setLoadingState(false, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single untitled item with id 0, shown in the action bar as a book icon.
        MenuItem menuItem = menu.add(0, 0, 0, "");
        menuItem.setIcon(R.drawable.ic_book_white_18dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
}
