/*
 * Drives the published-notes tab of the notes screen under Robolectric, against the HTTP server
 * that StandInTest provides as server. Each test reaches NotesActivity through BooksActivity's
 * notes menu, as a user does. It then reads results through the activity and list fields that open
 * fills. Replies arrive on the main looper, so every check goes through waitFor. The api_base_url
 * preference must be stored before the activities start, so open calls setServer first.
 */
package com.valrovo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.valrovo.books.BooksActivity;
import com.valrovo.reader.MyApplication;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.dialog.DialogUtils;
import app.book.DbTestSupport;
import app.network.DataManager;
import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;
import standin.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class PublishedNotesTest extends StandInTest {
    private NotesActivity activity;
    private RecyclerView list;

    @Before
    public void openFromBooks() throws Exception {
        // Singletons are dropped before opening as well as after each test, so this test's
        // activities never get objects bound to an earlier application.
        dropSingletons();
        open(server.baseUrl());
    }

    /** DataManager, LibraryDatabase and SyncManager keep the first test's application: drop them around each test. */
    @After
    public void dropSingletons() throws Exception {
        DbTestSupport.reset();
    }

    private void open(String url) {
        setServer(url);
        // The app's own menu builds the intent NotesActivity starts with; tab index 1 then selects
        // the second tab.
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        shadowOf(books).clickMenuItem(R.id.menu_notes);
        Intent next = shadowOf(books).getNextStartedActivity();
        activity = Robolectric.buildActivity(NotesActivity.class, next).setup().get();
        ((TabLayout) activity.findViewById(R.id.notes_tabs)).getTabAt(1).select();
        list = activity.findViewById(R.id.recycler_view);
    }

    private static void setServer(String url) {
        // commit writes synchronously, so the new base URL is stored before the next activity or
        // retry reads it.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", url).commit();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 10 seconds. Each round idles the main looper so posted callbacks run,
        // then sleeps 10 ms to let background threads progress. The timeout is checked only while
        // the condition is still false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private int count() {
        // Gives 0 until the activity sets an adapter, so a wait can begin before the first page
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private View row(int position) {
        // A holder exists only once the row is bound, so this waits rather than failing early.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void search(String text) {
        ((TextView) activity.findViewById(R.id.search_input)).setText(text);
        activity.findViewById(R.id.search).performClick();
    }

    private String header() {
        // Gives the text of the last child of tags_container, or an empty string when it has none;
        // the search tests expect the hit count there.
        ViewGroup tags = activity.findViewById(R.id.tags_container);
        return tags.getChildCount() == 0 ? "" : ((TextView) tags.getChildAt(tags.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void pagesInAsItScrollsAndRefreshes() throws Exception {
        waitFor(() -> count() >= 10);
        waitFor(() -> {
            // Scrolling to the last row makes the list ask for further pages until the total
            // reaches 23.
            list.scrollToPosition(count() - 1);
            return count() == 23;
        });
        // Reflection reaches the listener the activity registered, so onRefresh runs as it would
        // after a pull-down.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        RecyclerView.Adapter<?> before = list.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh))).onRefresh();
        // Waiting for a different adapter tells the refreshed list apart from the old one, which
        // already holds 23 rows.
        waitFor(() -> list.getAdapter() != before && count() >= 10);
        assertEquals("Reading slowly 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void retriesAfterAnError() {
        // Nothing listens on port 1, so loading fails and the retry view should appear; the retry
        // click must then use the URL written next.
        open("http://127.0.0.1:1");
        waitFor(() -> activity.findViewById(R.id.retry_view).getVisibility() == View.VISIBLE);
        setServer(server.baseUrl());
        activity.findViewById(R.id.retry_view).performClick();
        waitFor(() -> count() >= 10 && list.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchesWithACountThenByTagAndAuthor() {
        waitFor(() -> count() >= 10);
        search("garden");
        // formatDigits writes the expected count with the same digits the header shows.
        waitFor(() -> header().contains(DialogUtils.formatDigits("3")));
        assertEquals(3, count());
        assertTrue(((TextView) row(0).findViewById(R.id.desc)).getText().toString().startsWith("1-The garden"));

        ViewGroup tags = row(0).findViewById(R.id.tags_container);
        // Tapping a row's first tag chip searches by that tag and fills the search field with it.
        tags.getChildAt(0).performClick();
        waitFor(() -> header().contains(DialogUtils.formatDigits("8")));
        assertEquals("nature", ((TextView) activity.findViewById(R.id.search_input)).getText().toString());

        ((TextView) activity.findViewById(R.id.search_input)).setText("");
        // With the field cleared, tapping the username should give 7 hits with the author as first
        // chip; tapping that chip should drop the filter and leave no chips.
        row(0).findViewById(R.id.username).performClick();
        waitFor(() -> header().contains(DialogUtils.formatDigits("7")));
        ViewGroup chips = activity.findViewById(R.id.tags_container);
        assertEquals("nima", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        waitFor(() -> count() >= 10);
        assertEquals(0, chips.getChildCount());
    }

    @Test
    public void showsANoteAndItsHighlightedHits() {
        waitFor(() -> count() >= 10);
        row(1).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RichEditor editor = sheet.findViewById(R.id.editor);
        // Robolectric's WebView loads no page, so onPageFinished is called by hand to let the
        // editor treat its page as ready.
        shadowOf((WebView) editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        waitFor(() -> editor.getHtml() != null && editor.getHtml().contains("chapter 2"));
        assertEquals("Reading slowly 2", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        sheet.findViewById(R.id.close).performClick();

        search("stars");
        waitFor(() -> header().contains(DialogUtils.formatDigits("3")));
        row(0).performClick();
        // The editor from the first sheet is polled again, so this passes only if the second note
        // shows in that same editor with the hit inside an em element.
        waitFor(() -> editor.getHtml() != null && editor.getHtml().contains(">stars</em>"));
    }

    @Test
    public void anEmptySearchSendsNothing() {
        waitFor(() -> count() >= 10);
        search("");
        // An empty query is expected to raise only this toast and leave the header empty.
        assertEquals("متن جستجو خالی است!", ShadowToast.getTextOfLatestToast());
        assertEquals("", header());
    }
}
