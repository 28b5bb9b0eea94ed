/*
 * Exercises the network library screens end to end against the test server. Covered: opening
 * MarketActivity from the books menu, refreshing and browsing topics, and downloading, favouriting
 * and deleting a book from its row. Also covered: the language filter, search with shelf books
 * first, download listeners released when a list closes, and a changed catalogue reaching an open
 * list. The static helpers launch activities from a menu item or a topic intent, lay out the
 * RecyclerView so rows can be read by index, and read a TextView from a row. runUntil from
 * DlTestSupport runs the download service and the main looper between steps.
 */
package com.valrovo.market;

import static com.valrovo.net.download.DlTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.valrovo.books.BooksActivity;
import com.valrovo.note.NotesActivity;
import com.valrovo.net.download.DlTestSupport;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookInstaller;
import com.valrovo.search.AppSearchActivity;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import app.audio.AudioListFragment;
import app.book.LibraryDatabase;
import dialog.multichoice.MultiChoiceAdapter;
import ir.valrovo.reader.R;
import ir.valrovo.reader.ScrollingActivity;
import standin.StandInTest;

/** The network library from BooksActivity's menu: topics, a book's row, download, favourite, delete; search. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        DlTestSupport.reset(server);
        CatalogueTest.pointAt(server);
        // Storing "en" before any BooksActivity starts matches what a first launch saves after
        // choosing English, so the books screen opens without the language dialog.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("lang", "en").commit();
    }

    /** Starts what the menu item starts. */
    static <T extends Activity> T fromMenu(int item, Class<T> type) {
        // Builds a fresh books screen and clicks the item. It checks that the recorded intent
        // targets the requested class, then launches that class from the same intent so its extras
        // are kept.
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        shadowOf(books).clickMenuItem(item);
        Intent started = shadowOf(books).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static RecyclerView rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.listView);
        // measure(0, 0) passes UNSPECIFIED in both directions, and layout gives a 1000 by 3000
        // box. Each call re-lays out the list, so child counts read through rows follow the
        // adapter's latest data.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The Literature topic of the refreshed catalogue, with its rows shown. */
    static MarketActivity literature() throws InterruptedException {
        // The same path and title the top-level list puts in the intent for its Literature row;
        // four rows are the subtopic plus three books.
        Intent topic = new Intent(MyApplication.context, MarketActivity.class).putExtra("path", "2").putExtra("title", "Literature");
        MarketActivity lit = Robolectric.buildActivity(MarketActivity.class, topic).setup().get();
        runUntil(() -> rows(lit).getChildCount() == 4);
        return lit;
    }

    static String row(Activity a, int i, int id) {
        // Calls rows first, so the list is laid out before the child at index i is read.
        return ((TextView) rows(a).getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void browseDownloadFavouriteAndDelete() throws Exception {
        MarketActivity top = fromMenu(R.id.menu_market, MarketActivity.class);
        // With no catalogue fetched yet, the top list shows its error layout, whose refresh button
        // carries the update-library text.
        runUntil(() -> top.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(top.getString(R.string.update_library_network), ((TextView) top.findViewById(R.id.refresh)).getText().toString());
        top.findViewById(R.id.refresh).performClick();
        // After the refresh the root shows History and Literature, so index 1 is Literature.
        runUntil(() -> rows(top).getChildCount() == 2);
        assertEquals("Literature", row(top, 1, R.id.textView1));
        rows(top).getChildAt(1).findViewById(R.id.clickable_layout).performClick();
        // Robolectric only records the started activity, so the topic screen is built from that
        // intent by hand.
        Intent topic = shadowOf(top).getNextStartedActivity();

        MarketActivity lit = Robolectric.buildActivity(MarketActivity.class, topic).setup().get();
        runUntil(() -> rows(lit).getChildCount() == 4);
        assertEquals("English Essays", row(lit, 1, R.id.textView1));
        rows(lit).getChildAt(1).findViewById(R.id.clickable_layout).performClick();
        Intent page = shadowOf(lit).getNextStartedActivity();
        assertEquals(ScrollingActivity.class.getName(), page.getComponent().getClassName());
        // The row body opens the book page with book number 103, which belongs to English Essays.
        assertEquals("103", page.getStringExtra("book_number"));

        rows(lit).getChildAt(1).findViewById(R.id.download_text).performClick();
        // The download button's label turns to the study text once the book is on the shelf, which
        // also makes the favourite and delete controls act on an installed book.
        runUntil(() -> row(lit, 1, R.id.download_text).equals(lit.getString(R.string.study)));
        rows(lit).getChildAt(1).findViewById(R.id.favorite).performClick();
        // The assert follows the click with no looper idle, so the favourite is already stored
        // when the click returns.
        assertTrue(LibraryDatabase.getInstance().isBookFavorite("103"));

        rows(lit).getChildAt(1).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first. Only the positive button removes the shelf entry,
        // after which the row's button goes back to the download text and the delete control is
        // hidden.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(confirm, WhichButton.POSITIVE).performClick();
        assertNull(LibraryDatabase.getInstance().getBookByNumber("103"));
        assertEquals(lit.getString(R.string.download_1), row(lit, 1, R.id.download_text));
        assertFalse(rows(lit).getChildAt(1).findViewById(R.id.delete).isShown());
    }

    @Test
    public void languageFilterReloadsTheTopic() throws Exception {
        CatalogueTest.refreshCatalogue();
        MarketActivity lit = literature();
        // Toggling position 2 of the filter's multi-choice list selects the entry the preference
        // check below shows is stored as "EN".
        lit.findViewById(R.id.menu_filter).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((MultiChoiceAdapter) DialogListExtKt.getListAdapter(filter)).toggleSelection(2);
        DialogActionExtKt.getActionButton(filter, WhichButton.POSITIVE).performClick();
        // With only English kept, Literature shrinks to two rows, with English Essays second.
        runUntil(() -> rows(lit).getChildCount() == 2);
        assertEquals("EN", PreferenceManager.getDefaultSharedPreferences(lit).getString("network_library_filter", null));
        assertEquals("English Essays", row(lit, 1, R.id.textView1));
    }

    @Test
    public void searchPutsInstalledMatchesFirst() throws Exception {
        CatalogueTest.refreshCatalogue();
        // Installing book 105 puts one Grammar volume on the shelf. The search lists that volume
        // first, with the study text, and the other volume after it.
        BookInstaller.installBook(new File("stubs/standin/files/105.ghm"), MyApplication.context);
        AppSearchActivity search = fromMenu(R.id.menu_search_library, AppSearchActivity.class);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("grammar", true);
        runUntil(() -> rows(search).getChildCount() == 2);
        assertEquals("Grammar, volume 2", row(search, 0, R.id.textView1));
        assertEquals(search.getString(R.string.study), row(search, 0, R.id.download_text));
        assertEquals("Grammar, volume 1", row(search, 1, R.id.textView1));
        // The count label ends with the number of results, here 2.
        assertTrue(((TextView) search.findViewById(R.id.search_count)).getText().toString().endsWith("2"));
    }

    /** A book listed twice on the shelf: the search lists the shelf rows first and drops its online row. */
    @Test
    public void searchWithABookTwiceOnTheShelf() throws Exception {
        CatalogueTest.refreshCatalogue();
        BookInstaller.installBook(new File("stubs/standin/files/105.ghm"), MyApplication.context);
        // Copies book 105's shelf row, so two shelf rows share the number. The search then shows
        // three rows, with the two shelf copies first and volume 1 last.
        LibraryDatabase.getInstance().getDatabase().execSQL("insert into books (title, dir_path, pic_path, book_number) select title, dir_path, pic_path, book_number from books where book_number = 105");
        AppSearchActivity search = fromMenu(R.id.menu_search_library, AppSearchActivity.class);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("grammar", true);
        runUntil(() -> rows(search).getChildCount() == 3);
        assertEquals("Grammar, volume 1", row(search, 2, R.id.textView1));
    }

    /** Reloaded and closed lists leave no listener on the downloads. */
    @Test
    public void closedListLeavesNoDownloadListener() throws Exception {
        CatalogueTest.refreshCatalogue();
        // Listeners already registered before this activity opens are counted, so the test
        // measures only what the topic list adds.
        int before = DlTestSupport.bookListeners();
        Intent topic = new Intent(MyApplication.context, MarketActivity.class).putExtra("path", "2").putExtra("title", "Literature");
        org.robolectric.android.controller.ActivityController<MarketActivity> c = Robolectric.buildActivity(MarketActivity.class, topic).setup();
        runUntil(() -> rows(c.get()).getChildCount() == 4);
        // The update broadcast makes the open list reload. The count is still one above the
        // baseline afterwards, so the reload swapped its listener instead of adding a second, and
        // destroy brings it back to the baseline.
        c.get().sendBroadcast(new Intent("com.valrovo.action_network_library_updated").setPackage(c.get().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before + 1, DlTestSupport.bookListeners());
        c.destroy();
        assertEquals(before, DlTestSupport.bookListeners());
    }

    static int shelfRows(String number) {
        // Counts shelf rows in the books table for a number; a count of one shows a download added
        // exactly one entry.
        return (int) android.database.DatabaseUtils.longForQuery(LibraryDatabase.getInstance().getDatabase(),
                "select count(*) from books where book_number = ?", new String[]{number});
    }

    /** With the topic opened several times, a download from a row and one from the page (the V2 list open) each give one shelf row; search then lists them. */
    @Test
    public void oneDownloadOneShelfRowThenSearch() throws Exception {
        CatalogueTest.refreshCatalogue();
        // Three Literature screens are built and none is destroyed; only the last is used, and the
        // shelf counts below show the others added no extra rows.
        literature();
        literature();
        MarketActivity list = literature();
        rows(list).getChildAt(1).findViewById(R.id.download_text).performClick();
        runUntil(() -> row(list, 1, R.id.download_text).equals(list.getString(R.string.study)));

        // Row 2 is Grammar, volume 1, book 104. Its page's install button starts the download, and
        // the download list is opened while it runs. The wait ends when 104 is on the shelf.
        rows(list).getChildAt(2).findViewById(R.id.clickable_layout).performClick();
        ScrollingActivity page = Robolectric.buildActivity(ScrollingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        page.findViewById(R.id.install).performClick();
        Robolectric.buildActivity(com.valrovo.net.download.DownloadManagerV2Activity.class).setup();
        runUntil(() -> LibraryDatabase.getInstance().getBookByNumber("104") != null);
        // The pause and idle give any late second install time to write a row before the counts
        // are checked.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shelfRows("103"));
        assertEquals(1, shelfRows("104"));

        AppSearchActivity search = fromMenu(R.id.menu_search_library, AppSearchActivity.class);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("e", true);
        // The query "e" gives five rows. English Essays, now on the shelf, comes first, and row 1
        // also carries the study text.
        runUntil(() -> rows(search).getChildCount() == 5);
        assertEquals("English Essays", row(search, 0, R.id.textView1));
        assertEquals(search.getString(R.string.study), row(search, 1, R.id.download_text));
    }

    /** The list's menu fetches the catalogue again: a changed catalogue.json shows in the open list. */
    @Test
    public void menuRefreshPicksUpAChangedCatalogue() throws Exception {
        CatalogueTest.refreshCatalogue();
        MarketActivity lit = literature();
        File changed = File.createTempFile("catalogue", ".json");
        // A temporary copy of the catalogue with one title changed is served through the
        // "standin.catalogue" system property. The finally block clears it so later tests get the
        // usual file.
        java.nio.file.Files.write(changed.toPath(), new String(java.nio.file.Files.readAllBytes(new File("stubs/standin/catalogue.json").toPath()))
                .replace("English Essays", "Later Essays").getBytes());
        System.setProperty("standin.catalogue", changed.getPath());
        try {
            shadowOf(lit).clickMenuItem(R.id.menu_update_library);
            // Row 1 of the already open list must change to the new title, which shows the menu
            // refresh reloads the open activity.
            runUntil(() -> row(lit, 1, R.id.textView1).equals("Later Essays"));
        } finally {
            System.clearProperty("standin.catalogue");
        }
    }

    /** A track downloaded from a book's audio list reaches its row and no book installer; a book downloaded after that installs once, and the download list shows only the book. */
    @Test
    public void audioListThenABookDownload() throws Exception {
        CatalogueTest.refreshCatalogue();
        MarketActivity list = literature();
        // Book 101 goes on the shelf first so its notes screen, with the audio list fragment, can
        // open for it.
        BookInstaller.installBook(new File("stubs/standin/files/101.ghm"), MyApplication.context);
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, new Intent(MyApplication.context, NotesActivity.class).putExtra("bookNumber", 101)).setup().get();
        ListView tracks = notes.getSupportFragmentManager().findFragmentById(R.id.notes_page).getView().findViewById(R.id.listView);
        // A failed install prints its reason.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Writes go to both the real stderr and a buffer, with autoflush on; the finally restores
        // stderr even when runUntil fails on timeout.
        System.setErr(new PrintStream(new TeeOutputStream(stderr, err), true));
        try {
            // The ListView is never laid out here, so the first track's row is built straight from
            // the adapter to reach its download button.
            tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.download).performClick();
            runUntil(() -> ((AudioListFragment.AudioItem) tracks.getAdapter().getItem(0)).state == 2);

            // The book download starts only after the track has finished, so the single shelf row
            // and the track-free stderr check below cover a download that follows a track.
            rows(list).getChildAt(1).findViewById(R.id.download_text).performClick();
            runUntil(() -> row(list, 1, R.id.download_text).equals(list.getString(R.string.study)));
        } finally {
            System.setErr(stderr);
        }
        assertEquals(1, shelfRows("103"));
        assertFalse(err.toString().contains("Track1.mp3"));

        // The download list shows the book and not the track.
        RecyclerView downloads = Robolectric.buildActivity(com.valrovo.net.download.DownloadManagerV2Activity.class).setup().get().findViewById(R.id.recycler_view);
        downloads.measure(0, 0);
        downloads.layout(0, 0, 1000, 1000);
        // Exactly one row, English Essays, means the track download is absent from this list.
        assertEquals(1, downloads.getChildCount());
        assertEquals("English Essays", ((TextView) downloads.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
    }
}
