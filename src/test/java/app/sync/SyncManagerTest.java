/*
 * Runs account sync end to end against a local server, switching between two simulated devices
 * that each keep their own database file and preferences. The tests check four things: rows, edits
 * and deletions made on one device reach the other; the shelf's sync status bar shows and hides; a
 * row of an unmapped kind is skipped while Volley dispatcher threads stay bounded; and a failed
 * pull or commit leaves the stored version unchanged. Sync runs on SyncManager's executor. Each
 * test submits an empty task after the sync and waits until it is done, taking that as the end of
 * the work queued before it.
 */
package app.sync;

import static app.account.AccountTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkDispatcher;
import com.valrovo.books.BooksActivity;

import com.valrovo.reader.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import app.account.AccountTestSupport;
import app.book.LibraryDatabase;
import ir.valrovo.reader.R;
import standin.AccountEndpoints;
import standin.StandInServer;

/** Two devices, each with its own app database, share one account through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Path of the app's database file. switchDevice keeps each device's copy beside it under the
     * -a and -b suffixes.
     */
    private final File dbFile = MyApplication.context.getDatabasePath("zohoorlibrary");

    /**
     * Calls LibraryDatabase.getInstance() on every query, so after a device switch it reads the
     * active device's database.
     */
    private static long count(String sql) {
        return DatabaseUtils.longForQuery(LibraryDatabase.getInstance().getDatabase(), sql, null);
    }

    @Test
    public void rowsMadeOnOneDeviceReachTheOtherAndSoDoesADeletion() throws Exception {
        AccountTestSupport.setUp();
        // This Android ID marks the data written next as device A's. switchDevice later moves to
        // device-b.
        Settings.Secure.putString(MyApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        AccountTestSupport.signUpOnServer("two@reader.test", "pw");
        SQLiteDatabase a = LibraryDatabase.getInstance().getDatabase();
        // Device A's rows cover every table the test checks later: two books, a highlight on book
        // 1, a note with a label link, a favourite pair of books 1 and 2, and a saved search.
        a.execSQL("insert into books (title, book_number, author) values ('First', 101, 'A'), ('Second', 102, 'B')");
        a.execSQL("insert into highlight (book_id, start_index, end_index, color, description_text, note, block_number)"
                + " values (1, 3, 9, 2, 'quoted words', 'my note', 0)");
        a.execSQL("insert into notes (date, last_modified_date, title, body) values (1, 1, 'Note title', 'Note body')");
        a.execSQL("insert into labels (parent_id, name, date) values (0, 'Work', 1)");
        a.execSQL("insert into notes_labels (label_id, note_id, date) values (1, 1, 1)");
        a.execSQL("insert into fav_books (book_id, fav_book) values (1, 2)");
        LibraryDatabase.getInstance().saveSearchQuery(0, "needle");
        // Signing in on device A sends these rows to the server before the switch.
        AccountTestSupport.signInAndSync("two@reader.test", "pw");

        File fileA = new File(dbFile.getPath() + "-a"), fileB = new File(dbFile.getPath() + "-b");
        // Device A's database goes to fileA, and its preferences are returned so that both can be
        // put back later.
        Map<String, ?> prefsA = AccountTestSupport.switchDevice("device-b", fileA, null, null);
        // device B has book 101 already: the server's row updates it
        LibraryDatabase.getInstance().getDatabase().execSQL("insert into books (title, book_number, author) values ('First', 101, 'A')");
        AccountTestSupport.signInAndSync("two@reader.test", "pw");
        // A count of two means book 101 was merged and not duplicated.
        assertEquals(2, count("select count(*) from books where book_number in (101, 102)"));
        // The highlight is found through book 101's row on device B, so its book id was mapped to
        // B's local id.
        assertEquals("my note", DatabaseUtils.stringForQuery(LibraryDatabase.getInstance().getDatabase(),
                "select note from highlight h join books b on b._id = h.book_id where b.book_number = 101", null));
        assertEquals(1, count("select count(*) from notes where title = 'Note title'"));
        assertEquals(1, count("select count(*) from notes_labels nl join labels l on l._id = nl.label_id where l.name = 'Work'"));
        assertEquals(1, count("select count(*) from fav_books f join books b on b._id = f.fav_book where b.book_number = 102"));
        assertEquals(1, count("select count(*) from last_search where query = 'needle'"));

        // device B deletes the highlight; the change is sent as the code does after a local edit
        long id = count("select _id from highlight");
        // The highlight is marked before it is deleted. This is the order the comment above
        // describes.
        SyncManager.markDirty(MyApplication.context, 0, (int) id);
        LibraryDatabase.getInstance().getDatabase().execSQL("delete from highlight");
        // and edits the saved search and deletes book 102 with its favourite pair
        LibraryDatabase.getInstance().getDatabase().execSQL("update last_search set query = 'needles'");
        // The saved search is marked only after the update, so the new query text is what gets
        // sent.
        SyncManager.markPending(MyApplication.context, 4, (int) count("select _id from last_search"));
        LibraryDatabase.getInstance().deleteBook(count("select _id from books where book_number = 102"), 102, true);
        // Only SyncTable's class is synced here. The work is queued on the executor, so the empty
        // task below waits for it.
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
        Future<?> done = SyncManager.getInstance().executor.submit(() -> { });
        await(done::isDone);

        // Switches back to device A: device B's database is kept as fileB, and A's file and
        // preferences are restored.
        AccountTestSupport.switchDevice("device-a", fileB, fileA, prefsA);
        // Device A still holds the highlight until it syncs, which shows that the deletion is not
        // yet applied.
        assertEquals(1, count("select count(*) from highlight"));
        SyncManager.getInstance().syncAll();
        Future<?> synced = SyncManager.getInstance().executor.submit(() -> { });
        await(synced::isDone);
        assertEquals(0, count("select count(*) from highlight"));
        assertEquals(1, count("select count(*) from books where book_number = 101"));
        // The sum is zero only if both book 102 and the favourite pair that referred to it are
        // gone.
        assertEquals(0, count("select count(*) from books where book_number = 102") + count("select count(*) from fav_books"));
        assertEquals(1, count("select count(*) from last_search where query = 'needles'"));
    }

    @Test
    public void aSyncFromTheShelfMenuShowsItsStatusBarThenHidesIt() throws Exception {
        AccountTestSupport.setUp();
        AccountTestSupport.signUpOnServer("bar@reader.test", "pw");
        AccountTestSupport.signInAndSync("bar@reader.test", "pw");
        BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().get();
        View bar = activity.findViewById(R.id.sync_status_bar);
        // The bar starts fully off the left edge: its right edge, translation plus width, lies at
        // or left of zero.
        assertTrue(bar.getTranslationX() + bar.getWidth() <= 0);

        // the sync waits behind a held task, so the bar is seen while it runs
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the executor, so the sync that the menu click queues cannot start until
        // the latch is released.
        SyncManager.getInstance().executor.submit(() -> { hold.await(); return null; });
        shadowOf(activity).clickMenuItem(R.id.account_menu_sync);
        // One second of idling lets the bar's slide-in finish before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A translation of zero means the bar is fully in view.
        assertEquals(0, bar.getTranslationX(), 0);
        assertEquals(activity.getString(R.string.syncing), ((TextView) activity.findViewById(R.id.sync_status_text)).getText().toString());

        hold.countDown();
        // Releasing the latch lets the sync run. The empty task behind it completes only once that
        // sync is done.
        Future<?> done = SyncManager.getInstance().executor.submit(() -> { });
        await(done::isDone);
        // Another second of idling lets the bar slide back off the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getTranslationX() + bar.getWidth() <= 0);
    }

    /**
     * Counts the live Volley NetworkDispatcher threads. Each RequestQueue starts its own
     * dispatchers, four by default, so new queues show up as a rise in this count.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aRowOfAnotherKindIsSkippedAndEveryPageUsesTheAppsQueue() throws Exception {
        AccountTestSupport.setUp();
        AccountTestSupport.signUpOnServer("kind@reader.test", "pw");
        // Signs in directly through the API only to get a session for placing rows on the server
        // before the app syncs.
        String session = AccountTestSupport.post("/api/Register/SignIn",
                new JSONObject().put("mail", "kind@reader.test").put("password", "pw")).getString("session");
        // another device's saved search, and a row of a kind this app does not map
        AccountTestSupport.post("/api/sync/Commit", new JSONObject().put("session", session).put("tableType", 4).put("rows",
                new JSONArray("[[\"1\",\"1\",null,\"-1\",\"5\",\"0\",\"needle\"],[\"1\",\"2\",null,\"-2\",\"5\",\"0\",\"x\"]]")));
        long before = dispatchers();
        AccountTestSupport.signInAndSync("kind@reader.test", "pw");
        // The mapped saved search arrives even though the other row is skipped. A rise of at most
        // four dispatcher threads allows at most one new queue for all the sync pages.
        assertEquals(1, count("select count(*) from last_search where query = 'needle'"));
        assertTrue(dispatchers() - before <= 4);
    }

    /** Signs in on the login screen and waits until its sync either ends or shows an error. */
    private static FragmentActivity signInUntilDone(String mail) throws Exception {
        ShadowToast.reset();
        FragmentActivity activity = AccountTestSupport.openLogin(0);
        AccountTestSupport.type(AccountTestSupport.top(activity), R.id.email, mail);
        AccountTestSupport.type(AccountTestSupport.top(activity), R.id.password, "pw");
        AccountTestSupport.click(AccountTestSupport.top(activity), R.id.sign_in);
        // Finishing means the sync completed, and a toast means an error was shown. The toast
        // count was reset above, so an earlier toast cannot end the wait.
        await(() -> activity.isFinishing() || ShadowToast.shownToastCount() > 0);
        return activity;
    }

    @Test
    public void aFailedPullOrCommitIsReportedAndKeepsTheStoredVersion() throws Exception {
        StandInServer shared = AccountTestSupport.server;
        // This test runs its own server so that its failing routes affect no other test. The
        // finally block stops it and restores the shared one.
        StandInServer busy = AccountTestSupport.server = StandInServer.startOnFreePort();
        try {
            AccountTestSupport.setUp();
            AccountTestSupport.signUpOnServer("busy@reader.test", "pw");
            LibraryDatabase.getInstance().saveSearchQuery(0, "kept");
            // Every pull answers 500. Sign-in must then stay open, and no version row may receive
            // a server id.
            busy.route("/api/sync/UpdateV2", ex -> ex.error(500, "Server is busy", 0));
            assertFalse(signInUntilDone("busy@reader.test").isFinishing());
            assertEquals(0, count("select count(*) from versions where server_id is not null"));

            // the pull works again; the commit's answer lacks its new ids
            AccountEndpoints.register(busy);
            AccountTestSupport.signUpOnServer("busy@reader.test", "pw");
            // This answer reports version 7, but the stored version for table 4 must stay 0.
            busy.route("/api/sync/Commit", ex -> ex.json(200, new JSONObject().put("newIds", new JSONArray().put(1))
                    .put("updatedIds", new JSONArray()).put("version", 7)));
            assertFalse(signInUntilDone("busy@reader.test").isFinishing());
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getInt("version_table_4", 0));
        } finally {
            busy.stop();
            AccountTestSupport.server = shared;
        }
    }
}
