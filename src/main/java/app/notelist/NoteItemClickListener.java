package app.notelist;

import android.view.View;

import com.valrovo.note.PublishedNoteListFragment.PublishedNoteItem;

/**
 * Kind 0 reports a note click and any other value an author click, always for the item captured when the row
 * was bound.
 */
public final class NoteItemClickListener implements View.OnClickListener {
    public final int kind;
    public final NoteListAdapter adapter;
    public final PublishedNoteItem item;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                NoteListAdapter.onNoteClick(this.adapter, this.item, view);
                return;
            default:
                NoteListAdapter.onAuthorClick(this.adapter, this.item, view);
                return;
        }
    }

    /**
     * The adapter forwards the click only when it has a callback.
     */
    public NoteItemClickListener(NoteListAdapter noteListAdapter, PublishedNoteItem publishedNoteItem, int kind) {
        this.kind = kind;
        this.adapter = noteListAdapter;
        this.item = publishedNoteItem;
    }
}
