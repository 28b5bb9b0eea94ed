/*
 * One View.OnClickListener class serving several buttons: kinds 0 to 3 call the retry, list-retry,
 * clear-search and close handlers on a PublishedNoteListFragment, and kind 4 calls SearchViewG's
 * static clear handler.
 */
package app.notelist;

import android.view.View;

import com.valrovo.note.PublishedNoteListFragment;
import com.valrovo.note.SearchViewG;

public final class NoteClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Either a PublishedNoteListFragment or a SearchViewG, depending on kind.
     */
    public final Object target;

    /**
     * Kind must be 0 to 3 here; a larger kind would cast the fragment to SearchViewG and throw
     * ClassCastException on click.
     */
    public NoteClickListener(PublishedNoteListFragment publishedNoteListFragment, int kind) {
        this.kind = kind;
        this.target = publishedNoteListFragment;
    }

    public NoteClickListener(SearchViewG searchViewG) {
        this.kind = 4;
        this.target = searchViewG;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((PublishedNoteListFragment) this.target).onRetryNoteClick(view);
                return;
            case 1:
                ((PublishedNoteListFragment) this.target).onListRetryClick(view);
                return;
            case 2:
                ((PublishedNoteListFragment) this.target).onClearSearchClick(view);
                return;
            case 3:
                ((PublishedNoteListFragment) this.target).onCloseClick(view);
                return;
            default:
                SearchViewG.onClearClick((SearchViewG) this.target, view);
                return;
        }
    }
}
