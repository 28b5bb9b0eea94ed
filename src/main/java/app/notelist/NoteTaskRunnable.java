/*
 * Wraps a PublishedNoteListFragment display step in a Runnable: either showing a note body from a
 * JSON response or showing a highlighted item. The constructor that is called fixes both the kind
 * and the payload type.
 */
package app.notelist;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

import com.valrovo.note.PublishedNoteListFragment;

public final class NoteTaskRunnable implements Runnable {
    public final int kind;
    /**
     * A JSONObject for kind 0 and a Ref.ObjectRef for kind 1.
     */
    public final Object payload;
    public final PublishedNoteListFragment fragment;

    public NoteTaskRunnable(PublishedNoteListFragment publishedNoteListFragment, JSONObject jsonObject) {
        this.kind = 0;
        this.fragment = publishedNoteListFragment;
        this.payload = jsonObject;
    }

    /**
     * Kind 1 carries the Ref.ObjectRef holding the item for showHighlightedBody.
     */
    public NoteTaskRunnable(PublishedNoteListFragment publishedNoteListFragment, Ref.ObjectRef highlightedBody) {
        this.kind = 1;
        this.fragment = publishedNoteListFragment;
        this.payload = highlightedBody;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.fragment.showNoteBody((JSONObject) this.payload);
                return;
            default:
                // The ref's element is read when run, not at construction, so the last value
                // assigned to the ref is the one shown.
                this.fragment.showHighlightedBody((PublishedNoteListFragment.PublishedNoteItem) ((Ref.ObjectRef) this.payload).element);
                return;
        }
    }
}
