/*
 * Drives the books screen through Robolectric. Before each test, three book folders are written to
 * external storage and imported through the shelf menu. The tests open, favourite, drag, rename
 * and delete books, import the same folders again, change the list options, and back up then
 * restore the library. The checks compare the shelf fragment's items with rows in LibraryDatabase,
 * and asynchronous work is awaited by idling the main looper.
 */
package com.valrovo.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.valrovo.reader.engine.engine.ReaderActivity;

import app.book.BookEntry;
import app.book.DbTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    private ActivityController<BooksActivity> controller;
    private BooksActivity activity;
    private BookListDragableFragment shelf;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The database is reset before the folders are written and the activity is built, so the
        // import below is the only source of books.
        DbTestSupport.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "en").commit();
        for (int n = 1; n <= 3; n++) {
            File dir = new File(Environment.getExternalStorageDirectory(), "books/b" + n);
            dir.mkdirs();
            // Folder n gets a bookinfo.xml with title "Book n", author "An" and book number 100 +
            // n, so the books are numbered 101 to 103. Empty out.xml, toc.xml and pic files are
            // added beside it.
            Files.write(new File(dir, "bookinfo.xml").toPath(), ("<bookinfo><title>Book " + n + "</title><author>A" + n
                    + "</author><booknumber>" + (100 + n) + "</booknumber><language>en</language></bookinfo>").getBytes(StandardCharsets.UTF_8));
            for (String name : new String[] { "out.xml", "toc.xml", "pic" })
                new File(dir, name).createNewFile();
        }
        controller = Robolectric.buildActivity(BooksActivity.class).setup();
        findShelf();
        shadowOf(activity).clickMenuItem(R.id.shelf_import);
        // Setup finishes only once all three imported books are on the shelf.
        waitFor(() -> shelf.items.size() == 3);
    }

    /**
     * Reads the activity, the shelf fragment and the list again. This is needed after recreate,
     * which replaces all three.
     */
    private void findShelf() {
        activity = controller.get();
        shelf = (BookListDragableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.books_container);
        list = activity.findViewById(R.id.shelf_list);
    }

    /**
     * Idles the main looper up to 200 times with 20 ms sleeps, about four seconds. It then idles
     * once more and asserts the condition, so a timeout fails the test at this point.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        // Idling for 100 ms lets the list lay out first. Otherwise the holder lookup returns null
        // for a position that is not laid out, and itemView would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The action is not squeezed below its least width and lies wholly inside its shelf cell. */
    private static void assertInCell(View cell, int id) {
        TextView action = cell.findViewById(id);
        // The rect starts in the action's own coordinates and is moved into the cell's coordinates
        // before the containment check.
        Rect r = new Rect(0, 0, action.getWidth(), action.getHeight());
        ((ViewGroup) cell).offsetDescendantRectToMyCoords(action, r);
        assertTrue(action.getWidth() > 0 && action.getWidth() >= action.getMinWidth() && new Rect(0, 0, cell.getWidth(), cell.getHeight()).contains(r));
    }

    /**
     * Joins titles with a comma after each one, for example "Book 1,Book 2,". The order in a
     * database query can then be compared with the order on the shelf as a single string.
     */
    private static String titles(BookEntry[] books) {
        StringBuilder titles = new StringBuilder();
        for (BookEntry book : books)
            titles.append(book.title).append(',');
        return titles.toString();
    }

    private String shown() {
        StringBuilder titles = new StringBuilder();
        for (BookListDragableFragment.BookItem item : shelf.items)
            titles.append(item.book.title).append(',');
        return titles.toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void importFavouriteReorderAndDeleteThroughTheShelf() throws Exception {
        LibraryDatabase db = LibraryDatabase.getInstance();
        assertEquals(3, db.getAllBooks().length);
        String first = shelf.items.get(0).book.title;

        row(0).performClick();
        // Tapping a row starts ReaderActivity and puts the book's id in the bookid extra.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(shelf.items.get(0).book.id, open.getLongExtra("bookid", 0));

        row(0).findViewById(R.id.shelf_favorite).performClick();
        // The favourite flag is looked up by book number passed as a string.
        waitFor(() -> db.isBookFavorite(shelf.items.get(0).book.bookNumber + ""));
        assertEquals(first, db.getFavoriteBooks("title")[0].title);

        // A drag of the first book to the last place, as ItemTouchHelper reports it.
        shelf.moveItem(0, 1);
        shelf.moveItem(1, 2);
        // dropItem stores the order set by the moves. The shelf must then match the books sorted
        // by user_order descending and keep that order after a recreate.
        shelf.dropItem();
        assertEquals(first, shelf.items.get(2).book.title);
        assertEquals(shown(), titles(db.queryBooks("user_order desc")));
        controller.recreate();
        findShelf();
        assertEquals(first, shelf.items.get(2).book.title);

        row(0).findViewById(R.id.shelf_rename).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(dialog).setText("Renamed");
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The rename is checked both in the database, by book number, and in the row's title view.
        assertEquals("Renamed", db.getBookByNumber(shelf.items.get(0).book.bookNumber + "").title);
        assertEquals("Renamed", ((TextView) row(0).findViewById(R.id.shelf_title)).getText().toString());

        // the default grid, 2 columns at 360dp: each action of a cell shows
        for (int id : new int[] { R.id.shelf_favorite, R.id.shelf_rename, R.id.shelf_delete })
            assertInCell(row(1), id);
        row(1).findViewById(R.id.shelf_delete).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // Confirming the delete dialog removes the book from the shelf and from the database.
        waitFor(() -> shelf.items.size() == 2);
        assertEquals(2, db.getAllBooks().length);
    }

    @Test
    public void importingTheFoldersAgainKeepsOneRowPerBook() throws Exception {
        // a folder entry listFiles cannot read (here a link to nowhere) is passed over
        Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "books/gone").toPath(), new File("nowhere").toPath());
        shadowOf(activity).clickMenuItem(R.id.shelf_import);
        waitFor(() -> ShadowToast.shownToastCount() == 8);
        // Importing the same folders again must add no rows: the database and the shelf each still
        // hold three books.
        assertEquals(3, LibraryDatabase.getInstance().getAllBooks().length);
        assertEquals(3, shelf.items.size());
    }

    @Test
    public void listOptionsReachTheShelf() throws Exception {
        // The grid is the default layout, so the column count option starts out visible.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(activity).clickMenuItem(R.id.shelf_list_options);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // the column count belongs to the grid only
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.column_count_layout).getVisibility());
        dialog.findViewById(R.id.book_list_show_mode_list).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.column_count_layout).getVisibility());
        dialog.findViewById(R.id.book_list_order_by_download).performClick();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The list mode replaces the grid layout manager. The download ordering is saved as
        // by_download and sorts the shelf by _id descending.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals("by_download", PreferenceManager.getDefaultSharedPreferences(activity).getString("book_filter_order_type", null));
        assertEquals(shown(), titles(LibraryDatabase.getInstance().queryBooks("_id desc")));
    }

    @Test
    public void backupThenRestoreBringsTheBooksBack() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shelf_backup);
        // The backup file is listed right after the click, with no wait, and exactly one file is
        // expected.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "valrovo-backups").listFiles();
        assertEquals(1, backups.length);

        BookEntry book = shelf.items.get(0).book;
        // The book is deleted directly through the database rather than through the shelf, and the
        // wait checks that the shelf still drops it.
        LibraryDatabase.getInstance().deleteBook(book.id, book.bookNumber, true);
        waitFor(() -> shelf.items.size() == 2);

        shadowOf(activity).clickMenuItem(R.id.shelf_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = findRecycler(dialog.getWindow().getDecorView());
        // The dialog's list is measured and laid out by hand so that it has child views to click.
        // Its first child is the single backup.
        choices.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        choices.layout(0, 0, 1000, 2000);
        choices.getChildAt(0).performClick();
        waitFor(() -> shelf.items.size() == 3);
        assertEquals(3, LibraryDatabase.getInstance().getAllBooks().length);
    }

    /**
     * Searches the view tree depth-first and returns the first RecyclerView it finds, or null when
     * there is none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
