/*
 * Runnable that makes a PublishedNoteListFragment either call loadNextDataFromApi with 0 (kind 0)
 * or refresh its whole list (any other kind).
 */
package app.notelist;

import com.valrovo.note.PublishedNoteListFragment;

public final class NoteLoadRunnable implements Runnable {
    public final int kind;
    public final PublishedNoteListFragment loader;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.loader.loadNextDataFromApi(0);
                return;
            default:
                this.loader.refreshList();
                return;
        }
    }

    public NoteLoadRunnable(PublishedNoteListFragment noteLoader, int kind) {
        this.kind = kind;
        this.loader = noteLoader;
    }
}
