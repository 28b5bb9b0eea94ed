/*
 * Tests ReaderActivity on one two-paragraph book, number 42, which openBook writes to files
 * storage and registers in LibraryDatabase. select hands a selection to a block's action-mode
 * callback, which opens floatOptionMenu for it. Tests click that menu's buttons and items and read
 * the results back. Effects are read from SQLite through count, from started intents, and from
 * dialogs and toasts.
 */
package com.valrovo.reader.engine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.book.BookEntry;
import app.book.DbTestSupport;
import app.book.HighlightEntry;
import app.book.LibraryDatabase;
import app.crypto.FileSink;
import app.notes.FloatMenuItems;
import app.notes.FloatOptionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ir.valrovo.reader.R;
import reader.toc.HighlightListActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest extends standin.StandInTest {
    ReaderActivity reader;
    LibraryDatabase db;

    @Before
    public void openBook() throws Exception {
        DbTestSupport.reset(server);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book-42");
        dir.mkdirs();
        File plain = new File(dir, "plain.xml");
        Files.write(plain.toPath(), "<book><p>First block of the book.</p><p>Second block, about patience.</p></book>".getBytes("UTF-8"));
        // out.xml is written from plain.xml through FileSink with these key bytes; the tests check
        // the opened book's blocks against the plain text.
        new FileSink("<PAGES_FILE_KEY>".getBytes()).copyTo(plain.getPath(), new File(dir, "out.xml").getPath());
        // One links record, id 5, holds two book references; opening the book should load both
        // into the links table.
        Files.write(new File(dir, "links.json").toPath(), ("{\"id\":5,\"books\":[{\"type\":1,\"book_number\":7,\"volume\":1,\"page\":3},"
                + "{\"type\":2,\"book_number\":8,\"volume\":2,\"page\":4}]}\n").getBytes("UTF-8"));
        db = LibraryDatabase.getInstanceWithContext(RuntimeEnvironment.getApplication());
        BookEntry book = new BookEntry("Book", "Author", "1400", dir.getPath(), null, 42, -1, -1, -1, "", "1", "fa", 1);
        db.addBook(book, true);
        // The reader is opened with the id read from book after addBook.
        reader = Robolectric.buildActivity(ReaderActivity.class, new Intent().putExtra("bookid", book.id).putExtra("isRoot", true)).setup().get();
    }

    /** Selects [start, end) of a block through the block's own selection callback. */
    TextView select(int block, int start, int end) {
        // A fresh row view is built through the adapter instead of being taken from the screen, so
        // selecting works before the list is laid out.
        TextView text = (TextView) reader.contentList.getAdapter().getView(block, null, reader.contentList);
        Selection.setSelection((Spannable) text.getText(), start, end);
        // The floating menu picks up the selection when the action mode is created; null mode and
        // menu are passed because only that effect is needed.
        text.getCustomSelectionActionModeCallback().onCreateActionMode(null, null);
        return text;
    }

    int count(String sql) {
        // Reads the first column of the first row, so it suits one-row aggregates such as
        // count(*); the cursor is closed before returning.
        Cursor c = db.getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void readsHighlightsRecoloursAndDeletes() {
        // Two paragraphs give two blocks and two search_index rows for book 42.
        assertEquals(2, reader.blocks.size());
        assertEquals("Second block, about patience.", reader.blocks.get(1));
        assertEquals(2, count("select count(*) from search_index where book_number = 42"));
        assertEquals(2, count("select count(*) from links where id = 5"));

        // In "Second block, about patience." the word patience starts at index 20 and the end is
        // exclusive, so [20, 28) selects exactly it.
        select(1, 20, 28);
        assertEquals("patience", reader.floatOptionMenu.getSelectedText());
        reader.findViewById(R.id.float_color_blue).performClick();
        int blue = ContextCompat.getColor(reader, R.color.blue);
        // The colour is stored as the resolved int of R.color.blue, so the query builds its
        // expected value the same way; related_id should be positive.
        assertEquals(1, count("select count(*) from highlight where block_number = 1 and start_index = 20 and end_index = 28 and color = " + blue + " and related_id > 0"));

        // Selecting over the highlight loads it; a colour tap recolours it, delete removes it.
        select(1, 22, 24);
        // Indexes 22 to 24 lie inside the stored 20 to 28 range, so the menu loads that highlight
        // as annotations.
        assertNotNull(reader.floatOptionMenu.annotations);
        reader.findViewById(R.id.float_color_red).performClick();
        // Recolouring changes the existing row instead of adding one, so exactly one red row is
        // expected.
        assertEquals(1, count("select count(*) from highlight where color = " + ContextCompat.getColor(reader, R.color.red)));
        // The Note button asks a note for the highlight; confirming stores it with a date stamp.
        select(1, 22, 24);
        reader.findViewById(R.id.float_note).performClick();
        MaterialDialog noteDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogInputExtKt.getInputField(noteDialog).setText("kind words");
        DialogActionExtKt.getActionButton(noteDialog, WhichButton.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The note is stored as the typed text, then " - " and a date stamp, so a LIKE pattern
        // matches it.
        assertEquals(1, count("select count(*) from highlight where note like 'kind words - %'"));
        select(1, 22, 24);
        reader.findViewById(R.id.float_delete).performClick();
        assertEquals(0, count("select count(*) from highlight"));
    }

    @Test
    public void emptySelectionColoursThePage() {
        // Start and end both at 5 make an empty selection with no highlight under it.
        select(0, 5, 5);
        assertEquals("", reader.floatOptionMenu.getSelectedText());
        assertNull(reader.floatOptionMenu.annotations);
        // Measuring and laying out the list at 720 by 1200 puts its rows on screen; the green tap
        // is then expected to store two highlights starting at index 0.
        reader.contentList.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        reader.contentList.layout(0, 0, 720, 1200);
        reader.findViewById(R.id.float_color_green).performClick();
        assertEquals(2, count("select count(*) from highlight where start_index = 0"));
    }

    @Test
    public void searchesTheSelection() {
        select(1, 20, 28);
        FloatOptionMenu menu = reader.floatOptionMenu;
        // In-book search fills the search view and moves the list to block 1, where the word
        // occurs. The other three items each start an activity carrying the word: as extra q, as
        // extra default-query, or at the end of the data URI.
        FloatMenuItems.click(menu, R.id.float_option_Search_in_book);
        assertEquals("patience", reader.searchView.getQuery().toString());
        assertEquals(1, reader.contentList.getSelectedItemPosition());
        Intent next;
        FloatMenuItems.click(menu, R.id.float_option_Search_in_All_book);
        next = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals("patience", next.getStringExtra("q"));
        FloatMenuItems.click(menu, R.id.float_option_Search_in_valrovo);
        next = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals("patience", next.getStringExtra("default-query"));
        FloatMenuItems.click(menu, R.id.float_option_search);
        next = Shadows.shadowOf(reader).getNextStartedActivity();
        assertTrue(next.getDataString().endsWith("q=patience"));
    }

    @Test
    public void copiedTextWithMarkupIsFoundByItsWordsInTheNoteChooser() {
        // NotesActivity is first built from a send intent, so this copied text, holding <, > and
        // &, is kept as a note the chooser can list.
        Robolectric.buildActivity(com.valrovo.note.NotesActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra("copied_text", "A line <copied> & kept")).setup();
        select(1, 20, 28);
        reader.findViewById(R.id.float_add_to_note).performClick();
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        ((EditText) chooser.findViewById(R.id.float_note_filter)).setText("copied");
        // Advances the main looper clock by 500 ms so filtering posted with a delay runs.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView found = chooser.findViewById(R.id.float_note_list);
        assertEquals(1, found.getCount());
        // The note is found by its words but shown with <, > and & escaped as HTML entities.
        assertEquals("A line &lt;copied&gt; &amp; kept", ((FloatOptionMenu.ListItem) found.getItemAtPosition(0)).text);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyPanelButtonFitsAt360dpAndWorks() {
        select(1, 20, 28);
        ShadowLooper.idleMainLooper();
        int width = reader.getWindow().getDecorView().getWidth();
        for (int id : new int[] { R.id.float_color_red, R.id.float_color_green, R.id.float_note, R.id.float_delete,
                R.id.float_add_to_note, R.id.float_share, R.id.float_more }) {
            View button = reader.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // Each of the seven buttons must have a positive width and lie wholly between the left
            // edge and the decor view's width.
            assertTrue(button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= width);
        }
        reader.findViewById(R.id.float_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, Shadows.shadowOf(reader).getNextStartedActivity().getAction());
        reader.findViewById(R.id.float_more).performClick();
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        reader.findViewById(R.id.float_add_to_note).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        select(1, 20, 28);
        // Opens the report panel from the menu; the typed text is then sent with the send button.
        FloatMenuItems.click(reader.floatOptionMenu, R.id.float_option_comment_send_report);
        ((TextView) reader.findViewById(R.id.float_comment_text)).setText("patience!");
        reader.findViewById(R.id.float_comment_send).performClick();
        // Sending is asynchronous, so the test waits for any toast before reading it.
        app.account.AccountTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("موفقیت")); // SendSuccessCallback's "sent successfully"
        // The server keeps every report; the latest one's corrected field should hold the typed
        // text.
        assertEquals("patience!", server.reports.get(server.reports.size() - 1).getString("corrected"));
    }

    @Test
    public void aNotedHighlightShowsInItsListAndOpensAtItsPlace() {
        // A red highlight of the text Second, carrying a note, is put straight into the database.
        db.insertHighlight(new HighlightEntry((int) reader.book.id, 0, 6, ContextCompat.getColor(reader, R.color.red), 1, "Second", "Book", "kind words", null, null), false);
        Shadows.shadowOf(reader).clickMenuItem(R.id.reader_menu_highlight_notes);
        // The list is started for a result; the test builds it from the same intent and passes its
        // result back to the reader by hand.
        Intent open = Shadows.shadowOf(reader).getNextStartedActivityForResult().intent;
        HighlightListActivity list = Robolectric.buildActivity(HighlightListActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        Shadows.shadowOf(reader).receiveResult(open, Shadows.shadowOf(list).getResultCode(), Shadows.shadowOf(list).getResultIntent());
        // Opening the row should move the reader to block 1, which holds the highlighted text.
        assertEquals(1, reader.contentList.getSelectedItemPosition());
    }

    @Test
    public void themeAndFontChosenInTheMenuApply() {
        Shadows.shadowOf(reader).clickMenuItem(R.id.reader_menu_theme);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Theme list item 1 is expected to give a black list background.
        assertEquals(Color.BLACK, ((ColorDrawable) reader.contentList.getBackground()).getColor());
        Shadows.shadowOf(reader).clickMenuItem(R.id.reader_menu_font);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        TextView row = (TextView) reader.contentList.getAdapter().getView(0, null, reader.contentList);
        // A row built after the font change, item 2, should show white text in the chosen font
        // asset.
        assertEquals(Color.WHITE, row.getCurrentTextColor());
        assertEquals("fonts/GhbZar.ttf", Shadows.shadowOf(row.getTypeface()).getFontDescription().getFamilyName());
    }
}
