package com.valrovo.note;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import app.book.LibraryDatabase;
import app.sync.SyncManager;
import app.sync.SyncTable;
import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;

/**
 * Set-up of the note editors (a RichEditor web view), and what waits for an editor's page to load.
 */
public class NoteHelper {

    /** Edits the user's labels: the text of a label's input dialog renames that label. */
    public static class Editor {
        final Context context;

        public Editor(Context context) {
            this.context = context;
        }

        public static void onInput(Editor editor, Label label, MaterialDialog dialog, CharSequence input) {
            ContentValues values = new ContentValues();
            values.put("name", input.toString());
            LibraryDatabase.getInstanceWithContext(editor.context).getDatabase()
                    .update("labels", values, "_id = ?", new String[] { String.valueOf(label.id) });
            label.name = input.toString();
            SyncManager.markPending(editor.context, 5, label.id);
            SyncManager.getInstance().syncClass(SyncTable.class.getName());
        }
    }

    /**
     * Readies editor for showing a note; what RichEditor.onReady hands in runs once its page has
     * loaded.
     */
    public static void setupEditor(RichEditor editor, Activity activity) {
        final ArrayList<Runnable> waiting = new ArrayList<>();
        editor.setTag(R.id.notes_editor_ready, waiting);
        editor.setPadding(10, 10, 10, 10);
        editor.setOnInitialLoadListener(isReady -> {
            if (isReady) {
                editor.setTag(R.id.notes_editor_ready, Boolean.TRUE);
                for (Runnable r : waiting) {
                    r.run();
                }
                waiting.clear();
            }
        });
    }

    /** Runs r now when the editor's page has loaded, else once it has. */
    @SuppressWarnings("unchecked")
    static void onReady(RichEditor editor, Runnable r) {
        Object state = editor.getTag(R.id.notes_editor_ready);
        if (state instanceof ArrayList) {
            ((ArrayList<Runnable>) state).add(r);
        } else {
            r.run();
        }
    }
}
