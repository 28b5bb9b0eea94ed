package app.notelist;

import com.valrovo.note.NoteLoader;

/**
 * Lets a loader action be posted as a Runnable. Kind 0 loads the next page and any other value
 * refreshes the list.
 */
public final class NoteLoadRunnable implements Runnable {
    public final int kind;
    public final NoteLoader loader;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NoteLoader.loadNextPage(this.loader);
                return;
            default:
                NoteLoader.refreshList(this.loader);
                return;
        }
    }

    public NoteLoadRunnable(NoteLoader noteLoader, int kind) {
        this.kind = kind;
        this.loader = noteLoader;
    }
}
