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
import android.widget.ListView;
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

import java.time.Duration;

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
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putBoolean("share_note_on_copy", true).commit();
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) books.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return Robolectric.buildActivity(NotesActivity.class, shadowOf(books).getNextStartedActivity()).setup().get();
    }

    private static String row(String column) {
        try (Cursor c = LibraryDatabase.getInstance().getDatabase().rawQuery("select " + column + " from notes order by _id desc", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The row is queued for sync (versions.modified 1) by SyncManager's executor. */
    private static void waitForPending(int tableType, String id) throws InterruptedException {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedTextBecomesANoteThatIsRenamedAndSaved() throws Exception {
        NotesActivity activity = copy("A line <copied>");
        assertEquals("A line &lt;copied&gt;", row("body"));
        RichEditor editor = activity.findViewById(R.id.notes_editor);
        assertEquals("A line &lt;copied&gt;", editor.getHtml());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notes_editor_panel).getVisibility());

        activity.findViewById(R.id.notes_note_title).performClick();
        DialogInputExtKt.getInputField((MaterialDialog) ShadowDialog.getLatestDialog()).setText("Kept");
        press(WhichButton.POSITIVE);
        activity.onBackPressed();
        press(WhichButton.POSITIVE);

        assertEquals("Kept", row("title"));
        assertEquals("Kept", row("title_normalized"));
        assertEquals(View.GONE, activity.findViewById(R.id.notes_editor_panel).getVisibility());
        waitForPending(1, row("_id"));
        ListView list = activity.findViewById(R.id.notes_list);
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
        press(WhichButton.NEGATIVE);
        assertEquals("", row("title"));
        ListView list = activity.findViewById(R.id.notes_list);
        assertNotNull(list.getAdapter());
        assertEquals("Words", list.getAdapter().getItem(0));
    }

    @Test
    public void labelInputsFileANoteAndRenameTheLabel() throws Exception {
        android.database.sqlite.SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(MyApplication.context).getDatabase();
        db.execSQL("insert into labels (parent_id, name) values (0, 'Work')");
        Note label;
        try (Cursor c = db.rawQuery("select * from labels order by _id desc", null)) {
            c.moveToFirst();
            label = new Note(c);
        }
        new app.booklist.ActionDispatcher(new NoteSaver(MyApplication.context), label).invoke(null, "Call back");
        assertEquals("Call back", row("body"));
        assertEquals("1", row("(select count(*) from notes_labels where note_id = notes._id and label_id = " + label.id + ")"));
        waitForPending(1, row("_id"));
        new app.booklist.ActionDispatcher(new NoteHelper.Editor(MyApplication.context), label).invoke(null, "Job");
        try (Cursor c = db.rawQuery("select name from labels where _id = ?", new String[] { String.valueOf(label.id) })) {
            c.moveToFirst();
            assertEquals("Job", c.getString(0));
        }
    }
}
