/*
 * Seeds the library database with one book and two highlights, one red and one blue, then opens
 * the highlight list from the menu of BooksActivity and checks the row count as the red filter is
 * switched on and off. After sorting by position it taps the first row and checks that the intent
 * started for ReaderActivity carries the red highlight's book id, block number and related id.
 */
package reader.toc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.book.BookEntry;
import app.book.DbTestSupport;
import app.book.HighlightEntry;
import app.book.LibraryDatabase;

import com.valrovo.books.BooksActivity;
import com.valrovo.reader.engine.engine.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class HighlightListFragmentTest {

    @Test
    public void filtersByColourSortsAndOpensAtThePlace() throws Exception {
        DbTestSupport.reset();
        LibraryDatabase db = LibraryDatabase.getInstanceWithContext(RuntimeEnvironment.getApplication());
        BookEntry book = new BookEntry("Book", "Author", "1400", "/nowhere", null, 42, -1, -1, -1, "", "1", "fa", 1);
        db.addBook(book, true);
        int red = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.red);
        int blue = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.blue);
        for (int i = 0; i < 2; i++) {
            // Pass 0 makes the red highlight at block 5 and pass 1 the blue one at block 6, so a
            // sort by position puts red first.
            HighlightEntry h = new HighlightEntry((int) book.id, 3, 9, i == 0 ? red : blue, 5 + i, "text " + i, "Book", null, "12", null);
            h.setId(db.insertHighlight(h, false));
            // The related id is set after insertion and saved with updateHighlight, giving 70 to
            // the red highlight and 71 to the blue one; the intent check below expects 70.
            h.setRelatedId(70 + i);
            db.updateHighlight(h, false);
        }

        // BooksActivity's menu opens the list.
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        Shadows.shadowOf(books).clickMenuItem(R.id.menu_highlights);
        Intent open = Shadows.shadowOf(books).getNextStartedActivity();
        // The list activity is built from the intent that the menu click started, so it receives
        // whatever extras BooksActivity put in it.
        HighlightListActivity activity = Robolectric.buildActivity(HighlightListActivity.class, open).setup().get();
        HighlightListFragment fragment = (HighlightListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.highlight_list_container);
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_red));
        list = activity.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());
        // A second press of the red filter brings the blue row back, so the sort is checked with
        // both rows present.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_red));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_position));
        list = activity.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());

        // By position the red one (block 5) comes first; a tap opens the reader at its place.
        list.performItemClick(null, 0, 0);
        Intent reader = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.id, reader.getLongExtra("bookid", 0));
        assertEquals(5, reader.getIntExtra("blockNumber", 0));
        assertEquals(70, reader.getLongExtra("relatedId", 0));
    }
}
