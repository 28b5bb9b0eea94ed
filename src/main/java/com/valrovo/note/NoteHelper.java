package com.valrovo.note;

import android.app.Activity;

import java.util.ArrayList;

import ir.valrovo.reader.R;
import jp.wasabeef.richeditor.RichEditor;

/**
 * Set-up of the note editors (a RichEditor web view), and what waits for an editor's page to load.
 */
public class NoteHelper {

    /**
     * Readies editor for showing a note; what RichEditor.onReady hands in runs once its page has
     * loaded.
     */
    public static void setupEditor(RichEditor editor, Activity activity) {
        final RichEditor view = editor;
        final ArrayList<Runnable> waiting = new ArrayList<>();
        view.setTag(R.id.notes_editor_ready, waiting);
        view.setPadding(10, 10, 10, 10);
        view.setOnInitialLoadListener(isReady -> {
            if (isReady) {
                view.setTag(R.id.notes_editor_ready, Boolean.TRUE);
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
