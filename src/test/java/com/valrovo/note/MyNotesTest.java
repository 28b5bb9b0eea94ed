/*
 * Tests the notes screen. A copied clipboard text becomes a note that is renamed and saved, or
 * whose rename is discarded. A label created on one device shows on another after sync and takes a
 * note. The list's order and display options apply. NotesActivity is built from the intent a
 * BooksActivity records, either after a clipboard copy or from the notes menu item. row reads the
 * notes table directly, waitForPending waits for SyncManager's background queueing, and press
 * answers the latest MaterialDialog and idles the main looper.
 */
package com.valrovo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.valrovo.books.BooksActivity;
import com.valrovo.reader.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.account.AccountTestSupport;
import app.book.LibraryDatabase;
import app.book.DbTestSupport;
import app.network.DataManager;
import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;

@RunWith(RobolectricTestRunner.class)
public class MyNotesTest {

    /** DataManager, LibraryDatabase and SyncManager keep the first test's application: drop them around each test. */
    @Before
    @After
    public void dropSingletons() throws Exception {
        DbTestSupport.reset();
    }

    private NotesActivity copy(String text) {
        // Enables the copy-to-note preference and puts text on the clipboard while the books
        // screen is open. It then lets 500 ms of main-looper time pass and builds the
        // NotesActivity the books screen started.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putBoolean("share_note_on_copy", true).commit();
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) books.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return Robolectric.buildActivity(NotesActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    private static NotesActivity openNotes() {
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        shadowOf(books).clickMenuItem(R.id.menu_notes);
        return Robolectric.buildActivity(NotesActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    private static String row(String column) {
        // Reads the column from the newest note by descending _id, or null when the table is
        // empty; the column name is concatenated into the SQL, so only fixed names are passed.
        try (Cursor c = LibraryDatabase.getInstance().getDatabase().rawQuery("select " + column + " from notes order by _id desc", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The row is queued for sync (versions.modified 1) by SyncManager's executor. */
    private static void waitForPending(int tableType, String id) throws InterruptedException {
        // Up to 200 polls 10 ms apart, about two seconds, because the sync executor writes the
        // versions row off the test thread.
        for (int i = 0; i < 200; i++) {
            try (Cursor c = LibraryDatabase.getInstance().getDatabase().rawQuery(
                    "select modified from versions where table_type = ? and id = ?", new String[] { String.valueOf(tableType), id })) {
                if (c.moveToFirst() && c.getInt(0) == 1) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not queued for sync");
    }

    private static void press(WhichButton which) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(dialog, which).performClick();
        // Idling the main looper lets work posted by the button finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedTextBecomesANoteThatIsRenamedAndSaved() throws Exception {
        NotesActivity activity = copy("A line <copied>");
        // The copied text is stored HTML-escaped, so the angle brackets appear as entities in both
        // the note body and the editor.
        assertEquals("A line &lt;copied&gt;", row("body"));
        RichEditor editor = activity.findViewById(R.id.notes_editor);
        assertEquals("A line &lt;copied&gt;", editor.getHtml());
        // A note made from the clipboard opens straight in the editor panel, with the notes list
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notes_editor_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notes_list).getVisibility());

        activity.findViewById(R.id.notes_note_title).performClick();
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("Kept");
        press(WhichButton.POSITIVE);
        // Back asks whether to save. The positive button keeps the rename, so both the title and
        // its normalized column read "Kept" and the editor panel closes.
        activity.onBackPressed();
        press(WhichButton.POSITIVE);

        assertEquals("Kept", row("title"));
        assertEquals("Kept", row("title_normalized"));
        assertEquals(View.GONE, activity.findViewById(R.id.notes_editor_panel).getVisibility());
        // Table type 1 with the new note's id must be marked in versions for sync.
        waitForPending(1, row("_id"));
        GridView list = activity.findViewById(R.id.notes_list);
        assertEquals("Kept", list.getAdapter().getItem(0));
    }

    @Test
    public void discardingKeepsTheSavedNote() {
        NotesActivity activity = copy("Words");
        activity.findViewById(R.id.notes_note_title).performClick();
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("Lost");
        press(WhichButton.POSITIVE);
        assertEquals("Lost", ((TextView) activity.findViewById(R.id.notes_note_title)).getText().toString());
        activity.onBackPressed();
        // Negative on the back prompt drops the rename: the title column stays empty and the list
        // falls back to the note's body text, "Words".
        press(WhichButton.NEGATIVE);
        assertEquals("", row("title"));
        GridView list = activity.findViewById(R.id.notes_list);
        assertNotNull(list.getAdapter());
        assertEquals("Words", list.getAdapter().getItem(0));
    }

    @Test
    public void labelFromAnotherDeviceShowsAfterSyncAndIsRenamedAndUsed() throws Exception {
        // The label is created and synced on a first device. After switchDevice the notes list
        // starts empty, and only the next sync brings the label in.
        AccountTestSupport.setUp();
        AccountTestSupport.signUpOnServer("labels@reader.test", "pw");
        LibraryDatabase.getInstance().getDatabase().execSQL("insert into labels (parent_id, name, date) values (0, 'Work', 1)");
        AccountTestSupport.signInAndSync("labels@reader.test", "pw");
        AccountTestSupport.switchDevice("device-a", new File(MyApplication.context.getDatabasePath("zohoorlibrary") + "-b"), null, null);
        NotesActivity activity = openNotes();
        GridView list = activity.findViewById(R.id.notes_list);
        assertEquals(0, list.getCount());
        AccountTestSupport.signInAndSync("labels@reader.test", "pw");
        // A label row shows its name followed by its note count in parentheses.
        assertEquals("Work (0)", list.getAdapter().getItem(0));

        // A long press on the label opens its rename input; the plain click below opens a new-note
        // input whose note is counted under the label and listed right after it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("Job");
        press(WhichButton.POSITIVE);
        assertEquals("Job (0)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("Call back");
        press(WhichButton.POSITIVE);
        assertEquals("Job (1)", list.getAdapter().getItem(0));
        assertEquals("Call back", list.getAdapter().getItem(1));
    }

    @Test
    public void listOptionsOrderAndShowTheNotes() {
        // Two notes with _order 2 and 1. The default order lists First at the top, and the options
        // dialog's order-by-download choice moves Second to the top.
        LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase()
                .execSQL("insert into notes (title, body, _order) values ('First', '', 2), ('Second', '', 1)");
        NotesActivity activity = openNotes();
        GridView list = activity.findViewById(R.id.notes_list);
        assertEquals("First", list.getAdapter().getItem(0));
        shadowOf(activity).clickMenuItem(R.id.shelf_list_options);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.book_list_show_mode_list).performClick();
        dialog.findViewById(R.id.book_list_order_by_download).performClick();
        press(WhichButton.POSITIVE);
        assertEquals("Second", list.getAdapter().getItem(0));
        // Measured at an exact 720 by 1200, the list mode chosen in the dialog gives a single
        // column.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        assertEquals(1, list.getNumColumns());
    }
}
