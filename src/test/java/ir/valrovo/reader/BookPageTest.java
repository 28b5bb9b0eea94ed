package ir.valrovo.reader;

import static com.valrovo.market.CatalogueTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrovo.market.CatalogueTest;
import com.valrovo.market.MarketActivity;
import com.valrovo.net.download.DlTestSupport;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.ReaderActivity;
import com.valrovo.reader.gui.logic.BookInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import standin.StandInTest;

/** The book page: meta, volumes, subjects, donate, the error layout and refresh. */
@RunWith(RobolectricTestRunner.class)
public class BookPageTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        // The lang setting of en is committed before any activity opens, so the English texts
        // asserted below are the ones shown.
        DlTestSupport.reset(server);
        CatalogueTest.pointAt(server);
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("lang", "en").commit();
    }

    static ScrollingActivity open(Intent intent) {
        // setClass keeps the intent's action, data and extras but always routes it to
        // ScrollingActivity.
        return Robolectric.buildActivity(ScrollingActivity.class, intent.setClass(MyApplication.context, ScrollingActivity.class)).setup().get();
    }

    static Intent view(String bookNumber) {
        // A view link of the form baseUrl/Book/105.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/Book/" + bookNumber));
    }

    static String text(ScrollingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void awaitMeta(ScrollingActivity a) throws InterruptedException {
        // Returns on either layout, so callers must still assert which one appeared.
        await(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE || a.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void viewLinkShowsMetaVolumesSubjectsAndDonate() throws Exception {
        CatalogueTest.refreshCatalogue();
        ScrollingActivity a = open(view("105"));
        awaitMeta(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        assertEquals("Grammar, volume 2", text(a, R.id.title));
        assertEquals("Fourth Author", text(a, R.id.author));
        // Year, publisher and pages are joined with spaces into one string to compare.
        assertEquals("1371 Other Press 310", text(a, R.id.year) + " " + text(a, R.id.publisher) + " " + text(a, R.id.pages));
        assertEquals(a.getString(R.string.download_1), text(a, R.id.install_text));

        ViewGroup volumes = a.findViewById(R.id.volume_list_container);
        // The page lists exactly one other volume of the same work.
        assertEquals(1, volumes.getChildCount());
        volumes.getChildAt(0).performClick();
        // Waits because the volume click may start its activity only after queued work has run.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals("104 Grammar, volume 1", other.getStringExtra("book_number") + " " + other.getStringExtra("title"));

        a.findViewById(R.id.subject_1).performClick();
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(MarketActivity.class.getName(), topic.getComponent().getClassName());
        // A subject opens the market at that topic, passing the path and title extras.
        assertEquals("2 Literature", topic.getStringExtra("path") + " " + topic.getCharSequenceExtra("title"));

        a.findViewById(R.id.donate).performClick();
        ShadowAlertDialog donate = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The donate dialog has two choices. The second one opens the server's root page in a
        // viewer.
        assertEquals(2, donate.getItems().length);
        donate.clickOnItem(1);
        assertEquals(server.baseUrl() + "/", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadThenStudyThenUpdate() throws Exception {
        CatalogueTest.refreshCatalogue();
        ScrollingActivity a = open(view("103"));
        awaitMeta(a);
        a.findViewById(R.id.install).performClick();
        // The label turns to study once the download has finished and installed.
        DlTestSupport.runUntil(() -> text(a, R.id.install_text).equals(a.getString(R.string.study)));
        BookEntry book = LibraryDatabase.getInstance().getBookByNumber("103");
        assertEquals("English Essays", book.title);
        a.findViewById(R.id.install).performClick();
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the library row id of the installed book.
        assertEquals(book.id, reader.getLongExtra("bookid", 0));

        BookInstaller.installBook(new java.io.File("stubs/standin/files/102.ghm"), MyApplication.context);
        // Marks the installed copy as version 1, so the page offers an update.
        LibraryDatabase.getInstance().getDatabase().execSQL("update books set version = 1 where book_number = 102");
        ScrollingActivity b = open(view("102"));
        assertEquals(b.getString(R.string.update), text(b, R.id.install_text));
        b.findViewById(R.id.install).performClick();
        DlTestSupport.runUntil(() -> text(b, R.id.install_text).equals(b.getString(R.string.study)));
        // After the update the library holds version 2.
        assertEquals(2, LibraryDatabase.getInstance().getBookByNumber("102").version);
    }

    @Test
    public void failedMetaShowsErrorAndRefreshRetries() throws Exception {
        // Points the API at an address where the meta request is expected to fail.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", "http://127.0.0.1:1").commit();
        // Opened by extras instead of a link, so the page starts from the number and title alone.
        ScrollingActivity a = open(new Intent().putExtra("book_number", "103").putExtra("title", "English Essays"));
        awaitMeta(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_layout).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", server.baseUrl()).commit();
        // Refresh fetches the meta again with the restored address.
        a.findViewById(R.id.refresh).performClick();
        awaitMeta(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        assertEquals("2001", text(a, R.id.year));
    }

    @Test
    public void unknownBookNumberShowsTheErrorLayout() throws Exception {
        CatalogueTest.refreshCatalogue();
        ScrollingActivity a = open(view("999"));
        // The toast is checked before waiting, since an unknown number is reported as soon as the
        // page opens.
        assertEquals(a.getString(R.string.download_book_needs_networl_library), ShadowToast.getTextOfLatestToast());
        awaitMeta(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_layout).getVisibility());
    }

    /** A view link that names no book shows the error layout. */
    @Test
    public void viewLinkWithoutABookNumberShowsTheErrorLayout() throws Exception {
        // The link has no /Book/ segment, so no book number can be taken from it.
        ScrollingActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/about/us")));
        awaitMeta(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_layout).getVisibility());
    }

    /** A catalogue row opens the book page with its page image as the cover, fetched from the stand-in. */
    @Test
    public void pageFromARowShowsItsCover() throws Exception {
        CatalogueTest.refreshCatalogue();
        Intent topic = new Intent(MyApplication.context, MarketActivity.class).putExtra("path", "2").putExtra("title", "Literature");
        MarketActivity lit = Robolectric.buildActivity(MarketActivity.class, topic).setup().get();
        androidx.recyclerview.widget.RecyclerView rows = lit.findViewById(R.id.listView);
        DlTestSupport.runUntil(() -> {
            // Forces a measure and layout on each pass, so row views exist for the rows loaded so
            // far. It keeps waiting until there are four.
            rows.measure(0, 0);
            rows.layout(0, 0, 1000, 3000);
            return rows.getChildCount() == 4;
        });
        rows.getChildAt(2).findViewById(R.id.clickable_layout).performClick();
        Intent page = shadowOf(lit).getNextStartedActivity();
        // The row passes the page image on the server as the pic extra.
        assertEquals(server.baseUrl() + "/files/pages/200/104.jpg", page.getStringExtra("pic"));
        ScrollingActivity a = open(page);
        android.widget.ImageView cover = a.findViewById(R.id.backdrop);
        // The cover counts as loaded once the backdrop holds a bitmap drawable.
        DlTestSupport.runUntil(() -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }
}
