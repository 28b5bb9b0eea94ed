package app.notelist;

import app.json.JsonObject;

import com.valrovo.note.PublishedNoteListFragment;

/**
 * Defers showing a note body. Each constructor fixes kind together with the payload type, so the
 * cast in run() always matches.
 */
public final class NoteTaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final PublishedNoteListFragment fragment;

    public NoteTaskRunnable(PublishedNoteListFragment publishedNoteListFragment, JsonObject jsonObject) {
        this.kind = 0;
        this.fragment = publishedNoteListFragment;
        this.payload = jsonObject;
    }

    /**
     * Kind 1 carries the p3.o_2 value to showHighlightedBody.
     */
    public NoteTaskRunnable(PublishedNoteListFragment publishedNoteListFragment, p3.o_2 highlightedBody) {
        this.kind = 1;
        this.fragment = publishedNoteListFragment;
        this.payload = highlightedBody;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PublishedNoteListFragment.showNoteBody(this.fragment, (JsonObject) this.payload);
                return;
            default:
                PublishedNoteListFragment.showHighlightedBody(this.fragment, (p3.o_2) this.payload);
                return;
        }
    }
}
