/*
 * Runs the reader's selection menu and the note chooser around one shared selection state. select
 * records the selection in selectedItems and looks up overlapping stored highlights into
 * annotations, which enable the note and delete buttons; clearSelection empties both and hides the
 * panel. getSelectedText and collectAnnotations cut the selected text out of readerActivity.blocks
 * using those ranges. The static chooser methods write straight to the notes and notes_labels
 * tables, mark each written row pending with SyncManager, then request a sync of SyncTable.
 */
package app.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.account.ServerConfig;
import app.book.HighlightEntry;
import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.network.DataManager;
import app.sync.SyncManager;
import app.sync.SyncTable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrovo.note.Label;
import com.valrovo.reader.engine.engine.ReaderActivity;

import ir.valrovo.reader.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The reader's selection menu: five highlight colours, a note on a highlight, delete, add
 * the text to a note, share, and a popup of searches (web, wiki, translate, the published notes,
 * this book, all books) and the corrected-text report.
 */
public class FloatOptionMenu {
    /**
     * COLORS and COLOR_BUTTONS are parallel: index i of one belongs to index i of the other, and
     * that index is what ColorClickListener receives and applyColors compares as tapValue.
     */
    public static final int[] COLORS = { R.color.red, R.color.orange, R.color.yellow, R.color.blue, R.color.green };
    static final int[] COLOR_BUTTONS = { R.id.float_color_red, R.id.float_color_orange, R.id.float_color_yellow, R.id.float_color_blue, R.id.float_color_green };

    public final ReaderActivity readerActivity;
    public final SharedPreferences preferences;
    public int zoomLevel;
    /** The colour buttons, marked by applyColors. */
    public final View[] colorWrapper = new View[COLORS.length];
    /** The stored highlights under the selection (with their group), or null when there are none. */
    public List<HighlightEntry> annotations;
    /** The selection: one {block, start, end} a selected block; empty when nothing is selected. */
    public final Collection<int[]> selectedItems = new ArrayList<>();
    /**
     * panel is the floating menu; showOptionsPanel only toggles its visibility.
     */
    final View panel;
    /**
     * The comment box and its field are looked up in the activity, not in the panel, so they are
     * shown and hidden apart from it.
     */
    final View commentView;
    final EditText commentText;

    public FloatOptionMenu(final ReaderActivity readerActivity, View panel) {
        this.readerActivity = readerActivity;
        this.panel = panel;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(readerActivity);
        // Each button gets its tint and a listener carrying the resolved colour, tap mode 0 and
        // its index.
        for (int i = 0; i < COLORS.length; i++) {
            colorWrapper[i] = panel.findViewById(COLOR_BUTTONS[i]);
            colorWrapper[i].getBackground().setTint(ContextCompat.getColor(readerActivity, COLORS[i]));
            colorWrapper[i].setOnClickListener(new ColorClickListener(this, ContextCompat.getColor(readerActivity, COLORS[i]), 0, i));
        }
        panel.findViewById(R.id.float_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Note and delete act only on the first entry of annotations; for a group that is
                // the first row from getRelatedHighlights.
                if (annotations != null) {
                    HighlightNoteDialog.showNoteDialog(readerActivity, annotations.get(0).getId(), new Runnable() {
                        @Override
                        public void run() {
                            readerActivity.refreshPage(0);
                        }
                    });
                    // The selection is cleared as soon as the dialog opens; the page refresh waits
                    // for the dialog's callback.
                    clearSelection();
                }
            }
        });
        panel.findViewById(R.id.float_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (annotations != null) {
                    // Unlike the note button, this clears the selection before refreshing the
                    // page.
                    LibraryDatabase.getInstanceWithContext(readerActivity).deleteHighlight(annotations.get(0), true);
                    clearSelection();
                    readerActivity.refreshPage(0);
                }
            }
        });
        panel.findViewById(R.id.float_add_to_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDone is null here, so nothing runs after the text is added.
                showNoteChooser(readerActivity, getSelectedText(), preferences, null);
            }
        });
        panel.findViewById(R.id.float_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(getSelectedText());
            }
        });
        panel.findViewById(R.id.float_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, anchored to the tapped button; its items get
                // this menu through FloatMenuItemListener.
                PopupMenu popup = new PopupMenu(readerActivity, v);
                popup.inflate(R.menu.float_option_menu);
                popup.setOnMenuItemClickListener(new FloatMenuItemListener(FloatOptionMenu.this));
                popup.show();
            }
        });
        commentView = readerActivity.findViewById(R.id.float_comment);
        commentText = readerActivity.findViewById(R.id.float_comment_text);
        readerActivity.findViewById(R.id.float_comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCorrectedText();
            }
        });
        readerActivity.findViewById(R.id.float_comment_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(commentText.getText().toString());
                // After sharing, the box is hidden and its text cleared.
                updateCommentView(false, false, false);
            }
        });
    }

    /** Takes a new selection in one block and shows the menu; start == end is an empty selection. */
    public void select(int block, int start, int end) {
        // The previous selection and highlights are always dropped first, so a call with an empty
        // range leaves nothing selected yet still shows the panel.
        selectedItems.clear();
        annotations = null;
        // The swap accepts a drag in either direction: start 12, end 5 becomes 5 to 12.
        if (start > end) {
            int swap = start;
            start = end;
            end = swap;
        }
        // An empty range (start == end) or a negative start adds nothing and leaves annotations
        // null.
        if (start >= 0 && start < end) {
            selectedItems.add(new int[] { block, start, end });
            com.valrovo.reader.engine.engine.ReaderAdapter adapter = (com.valrovo.reader.engine.engine.ReaderAdapter) readerActivity.contentList.getAdapter();
            for (HighlightEntry entry : adapter.getHighlights(block)) {
                // Ranges are half-open: a highlight 3 to 8 and a selection 8 to 12 do not overlap,
                // since 8 > 8 fails.
                if (entry.getStartIndex() < end && entry.getEndIndex() > start) {
                    // A highlight with a related id brings its whole group; otherwise a one-item
                    // mutable list. Only the first overlapping highlight in adapter order counts.
                    annotations = entry.getRelatedId() > 0
                            ? LibraryDatabase.getInstance().getRelatedHighlights(entry.getRelatedId())
                            : new ArrayList<>(java.util.Collections.singletonList(entry));
                    break;
                }
            }
        }
        // Both buttons follow annotations, so they work only over a stored highlight.
        panel.findViewById(R.id.float_note).setEnabled(annotations != null);
        panel.findViewById(R.id.float_delete).setEnabled(annotations != null);
        showOptionsPanel(true, null);
    }

    public void clearSelection() {
        selectedItems.clear();
        annotations = null;
        showOptionsPanel(false, null);
    }

    /** Marks the tapped colour button (tapMode 0: the colour row). */
    public static void applyColors(FloatOptionMenu menu, int tapMode, int tapValue, View[] colorWrapper) {
        // Any tapMode other than 0 unmarks every button.
        for (int i = 0; i < colorWrapper.length; i++) {
            colorWrapper[i].setSelected(tapMode == 0 && i == tapValue);
        }
    }

    /** Recolours the highlights under the selection. */
    public static void applyColorToAnnotations(FloatOptionMenu menu, int color) {
        LibraryDatabase db = LibraryDatabase.getInstanceWithContext(menu.readerActivity);
        // annotations must be non-null here, or the loop throws; callers use this only over a
        // stored highlight.
        for (HighlightEntry entry : menu.annotations) {
            entry.setColor(color);
            db.updateHighlight(entry, true);
        }
        // Every entry is updated first; the selection is then cleared and the page redrawn once.
        menu.clearSelection();
        menu.readerActivity.refreshPage(0);
    }

    /** The selection as new highlights (colour set by the caller), one a selected block. */
    public List<HighlightEntry> collectAnnotations() {
        List<HighlightEntry> entries = new ArrayList<>();
        for (int[] item : selectedItems) {
            // substring takes the half-open range, so block "hello world" with 0 to 5 gives
            // "hello"; indexes outside the block's text throw.
            String text = readerActivity.blocks.get(item[0]).substring(item[1], item[2]);
            entries.add(new HighlightEntry((int) readerActivity.book.id, item[1], item[2], 0, item[0], text, readerActivity.book.title, null, null, null));
        }
        return entries;
    }

    public String getSelectedText() {
        List<String> parts = new ArrayList<>();
        for (int[] item : selectedItems) {
            parts.add(readerActivity.blocks.get(item[0]).substring(item[1], item[2]));
        }
        // Blocks are joined with newlines; an empty selection gives "".
        return TextUtils.join("\n", parts);
    }

    public void showOptionsPanel(boolean show, Object anchor) {
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The corrected-text box: shown with the selected text to edit, then sent or shared. */
    public void updateCommentView(boolean show, boolean fillWithSelection, boolean keepText) {
        commentView.setVisibility(show ? View.VISIBLE : View.GONE);
        // fillWithSelection replaces the text; otherwise keepText false clears it and true leaves
        // it.
        if (fillWithSelection) {
            commentText.setText(getSelectedText());
        } else if (!keepText) {
            commentText.setText("");
        }
    }

    void sendCorrectedText() {
        JSONObject body = new JSONObject();
        try {
            // A failed put is only printed; the report is still sent.
            body.put("book_number", readerActivity.book.bookNumber);
            body.put("original", getSelectedText());
            body.put("corrected", commentText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body already holds the text, so the box is hidden and cleared at once, before any
        // response; the callbacks get this menu.
        DataManager.getInstance(readerActivity).addRequest(new JsonObjectRequest(Request.Method.POST, ServerConfig.baseUrl() + "/api/report_text", body,
                new SendSuccessCallback(this), new SendFailureCallback(this)));
        updateCommentView(false, false, false);
    }

    void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser always shows the picker, titled with action_share.
        readerActivity.startActivity(Intent.createChooser(intent, readerActivity.getString(R.string.action_share)));
    }

    /** Opens prefix + the selected text in the browser. */
    public static void openUrlWithText(FloatOptionMenu menu, String urlPrefix) {
        // The text is encoded with Uri.encode, so a prefix ending in "q=" and the text "a b" give
        // "...q=a%20b".
        menu.readerActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrefix + Uri.encode(menu.getSelectedText()))));
    }

    /** A label's line in the chooser: its path above it, then its name and note count. */
    public static String buildLabelText(Label label) {
        // Path "Work", name "Ideas", count 3 give "Work / Ideas (3)"; an empty path gives "Ideas
        // (3)".
        String path = TextUtils.isEmpty(label.path) ? "" : label.path + " / ";
        return path + label.name + " (" + label.count + ")";
    }

    /**
     * The note chooser: the user's notes and labels, filtered as the user types; a note takes the
     * text at its end, a label gets a new note holding the text, and "new note" makes one with no
     * label.
     */
    public static void showNoteChooser(final Activity activity, final String text, final SharedPreferences preferences, final Runnable onDone) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText filter = new EditText(activity);
        filter.setId(R.id.float_note_filter);
        ListView list = new ListView(activity);
        list.setId(R.id.float_note_list);
        layout.addView(filter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The list opens with the 20 most recently modified notes, all kind 0; a title and body
        // are joined by an HTML break that NoteListAdapter renders.
        ArrayList<ListItem> items = new ArrayList<>();
        Cursor cursor = LibraryDatabase.getInstanceWithContext(activity).getDatabase().rawQuery(
                "select _id, title, body from notes order by last_modified_date desc limit 20", null);
        while (cursor.moveToNext()) {
            String title = cursor.getString(1);
            items.add(new ListItem(cursor.getInt(0), 0, TextUtils.isEmpty(title) ? cursor.getString(2) : title + "<br/>" + cursor.getString(2)));
        }
        cursor.close();
        // The adapter gets a copy so filtering can change its list while items keeps the full
        // starting set for FilterTextWatcher.
        NoteListAdapter adapter = new NoteListAdapter(activity, new ArrayList<>(items));
        list.setAdapter(adapter);
        // A one-element array lets the listeners share one mutable flag, which starts false.
        final boolean[] checked = new boolean[] { false };
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout)
                .setPositiveButton(R.string.reader_new_note, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which) {
                        // Label id 0 means addNoteFromText links the new note to no label.
                        askTitle(0, text, null, activity, preferences, onDone);
                    }
                }).create();
        filter.addTextChangedListener(new FilterTextWatcher(adapter, items, activity, checked));
        list.setOnItemClickListener(new NoteItemClickListener(adapter, 0, preferences, activity, text, dialog, checked, onDone, null));
        list.setOnItemLongClickListener(new NoteLongClickListener(adapter, 0, preferences, activity, text, dialog, checked, onDone));
        dialog.show();
    }

    static void askTitle(int labelId, String text, String hint, Activity activity, SharedPreferences preferences, Runnable onDone) {
        // The positive button has no listener of its own; the typed title goes to DialogCallback
        // with the label, text and onDone.
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.title(R.string.reader_new_note, null);
        DialogInputExtKt.input(dialog, hint, null, null, null, 1, 300, true, true, new DialogCallback(labelId, text, hint, activity, false, onDone, preferences, null));
        dialog.positiveButton(android.R.string.ok, null, null);
        dialog.show();
    }

    /**
     * A chooser row was taken: a note (kind 0 or 4) gets the text at its end; a label (kind 1)
     * asks the title of a new note under it. A long press keeps the dialog for more.
     */
    public static void onNoteDialogChoice(Object item, int position, SharedPreferences preferences, Activity activity, String text, AlertDialog dialog, boolean longPress, boolean[] checked, Runnable onDone, Runnable after) {
        ListItem entry = (ListItem) item;
        // For a label row its text is passed as the title dialog's hint, and onDone travels with
        // it to run after the new note.
        if (entry.kind == 1) {
            askTitle(entry.id, text, entry.text, activity, preferences, onDone);
        } else {
            SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(activity).getDatabase();
            // The body is read from the database, not from the row, so the append builds on what
            // is stored.
            Cursor cursor = db.rawQuery("select title, body from notes where _id = ?", new String[] { String.valueOf(entry.id) });
            if (cursor.moveToFirst()) {
                String title = cursor.getString(0);
                String body = cursor.getString(1);
                // Stored body "a" and text "b" give "a<br>b"; an empty body gives just "b".
                body = TextUtils.isEmpty(body) ? text : body + "<br>" + text;
                ContentValues values = new ContentValues();
                values.put("body", body);
                // Html.fromHtml drops the tags, so the normalized column holds plain text only.
                values.put("body_normalized", normalize(Html.fromHtml(body).toString()));
                values.put("last_modified_date", System.currentTimeMillis());
                db.update("notes", values, "_id = ?", new String[] { String.valueOf(entry.id) });
                // The note row is marked pending under 1, the same kind addNoteFromText uses for
                // notes; link rows use 6.
                SyncManager.markPending(activity, 1, entry.id);
                SyncManager.getInstance().syncClass(SyncTable.class.getName());
            }
            // When the id is not found nothing is written, but onDone still runs.
            cursor.close();
            if (onDone != null) {
                onDone.run();
            }
        }
        // after runs for label and note rows alike, while onDone runs here only for notes.
        if (after != null) {
            after.run();
        }
    }

    /** The input of the title dialog: a new note with the text, under label labelId when > 0. */
    public static void addNoteFromText(int labelId, String text, String hint, Activity activity, boolean flag, Runnable onDone, SharedPreferences preferences, Runnable onCancel, MaterialDialog dialog, CharSequence input) {
        SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(activity).getDatabase();
        long now = System.currentTimeMillis();
        // A null input gives an empty title.
        String title = input == null ? "" : input.toString();
        ContentValues values = new ContentValues();
        values.put("date", now);
        values.put("last_modified_date", now);
        values.put("last_selected_date", now);
        values.put("title", title);
        values.put("body", text);
        values.put("title_normalized", normalize(title));
        values.put("body_normalized", normalize(text));
        // The row id is known only after the insert, so _order is set to it in a second statement.
        long id = db.insert("notes", null, values);
        db.execSQL("update notes set _order = _id where _id = ?", new Object[] { id });
        SyncManager.markPending(activity, 1, (int) id);
        if (labelId > 0) {
            ContentValues link = new ContentValues();
            link.put("label_id", labelId);
            link.put("note_id", id);
            link.put("date", now);
            // The id of the new notes_labels row is marked pending under 6.
            SyncManager.markPending(activity, 6, (int) db.insert("notes_labels", null, link));
        }
        // One sync request covers both the note and its label link.
        SyncManager.getInstance().syncClass(SyncTable.class.getName());
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * The same normalization serves titles, bodies and appended bodies, so all normalized columns
     * stay consistent.
     */
    static String normalize(String text) {
        return TextNormalizer.keepValidChars(TextNormalizer.normalizeArabicLetters(text));
    }

    /** One chooser row: kind 0 a user's note, 1 a label, 4 another note. */
    public static class ListItem {
        public final int id;
        public final int kind;
        /**
         * text may hold HTML, which getView renders.
         */
        public final String text;
        /**
         * label is the only mutable field; null shows an empty second line.
         */
        public String label;

        public ListItem(int id, int kind, String text) {
            this.id = id;
            this.kind = kind;
            this.text = text;
        }
    }

    public static class NoteListAdapter extends ArrayAdapter<ListItem> {
        public NoteListAdapter(Context context, List<ListItem> items) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter fills text1 with toString first; both lines are then overwritten
            // below.
            View view = super.getView(position, convertView, parent);
            ListItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(Html.fromHtml(item.text));
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.label == null ? "" : item.label);
            return view;
        }
    }
}
