/*
 * Drives the catalogue logic against the test server from StandInTest. Before a refresh, a browse
 * gets a null list. After one, the root lists two topics, and topic "2" lists a subtopic and three
 * books. The static lookups map book numbers to files, download URLs and volume pairs. Its static
 * helpers are shared with MarketTest: pointAt resets state for each test, refreshCatalogue blocks
 * until both the completion callback and the update broadcast arrive, and await pumps the main
 * looper while it polls.
 */
package com.valrovo.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.gui.logic.BookListData;
import com.valrovo.reader.gui.logic.BookLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.book.DbTestSupport;
import standin.StandInServer;
import standin.StandInTest;

/** The offline catalogue from the stand-in: refresh, topics, language filter, search, volumes. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends StandInTest {

    /** Fresh singletons, the app pointed at the stand-in. */
    public static void pointAt(StandInServer server) throws Exception {
        DbTestSupport.reset(server);
    }

    /**
     * Polls against a 10-second deadline. Each round idles the main looper so callbacks posted to
     * it run, then sleeps 10 ms so background threads can move on.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Fetches the catalogue zip through BookLogic.refresh and waits for its broadcast. */
    public static void refreshCatalogue() throws InterruptedException {
        // Slot 0 is set by refresh's callback and slot 1 by the broadcast receiver; waiting on
        // both means neither signal has been missed when the test starts browsing.
        final boolean[] done = {false, false};
        MyApplication.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[1] = true;
            }
        }, new IntentFilter("com.valrovo.action_network_library_updated"));
        new BookLogic(MyApplication.context).refresh(true, () -> done[0] = true, null, true);
        await(() -> done[0] && done[1]);
    }

    /**
     * Records each item as "type:title", or a single null element when the callback gets a null
     * list. The list is returned as soon as fetchBooks returns, so the asserts depend on
     * fetchBooks calling back before it returns.
     */
    private static List<String> titles(BookLogic logic, boolean search, String path) {
        final List<String> got = new ArrayList<>();
        logic.fetchBooks(search, path, books -> {
            if (books != null) {
                for (BookListData.BookItem b : books) {
                    got.add(b.type + ":" + b.title);
                }
            } else {
                got.add(null);
            }
        }, "");
        return got;
    }

    @Before
    public void setUp() throws Exception {
        pointAt(server);
    }

    @Test
    public void refreshThenBrowseAndVolumes() throws Exception {
        BookLogic logic = new BookLogic(MyApplication.context);
        // Before any refresh the callback receives null, which titles turns into one null element,
        // printed as "[null]".
        assertEquals("[null]", titles(logic, false, null).toString());

        refreshCatalogue();
        assertEquals("[TopicList:History, TopicList:Literature]", titles(logic, false, null).toString());
        // Path "2" is the Literature topic: one subtopic first, then three books.
        assertEquals("[TopicList:Poetry, BookList:English Essays, BookList:Grammar, volume 1, BookList:Grammar, volume 2]",
                titles(logic, false, "2").toString());

        // A number the catalogue lacks, such as 999, gives null instead of a file name.
        assertEquals("104.ghm", BookLogic.getBookFile(104));
        assertNull(BookLogic.getBookFile(999));
        assertEquals(server.baseUrl() + "/files/104.ghm?id=104", BookLogic.buildBookPath("104.ghm", "104"));
        // Book 105 has two volume entries; the asserts read element 0 of the first entry (104) and
        // element 1 of the second (2).
        List<int[]> volumes = BookLogic.Volumes.getVolumes(105);
        assertEquals(2, volumes.size());
        assertEquals(104, volumes.get(0)[0]);
        assertEquals(2, volumes.get(1)[1]);
    }
}
