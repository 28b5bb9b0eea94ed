package app.notelist;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.json.JsonObject;

import com.valrovo.note.PublishedNoteListFragment;

import o.s_2;

/**
 * kind selects both callbacks. On success, 1 goes to the search response, 3 to the search note and
 * anything else to the note loaded. On error, 2, 4 and 5 have their own handlers and the rest
 * count as request failed. onRefresh ignores kind.
 */
public final class NoteRefreshListener implements SwipeRefreshLayout.OnRefreshListener, o.p_2.b_2, o.p_2.a_2 {
    public final int kind;
    public final PublishedNoteListFragment fragment;

    /**
     * obj must be a JsonObject.
     */
    @Override
    public void d(Object obj) {
        switch (this.kind) {
            case 1:
                PublishedNoteListFragment.onSearchResponse(this.fragment, (JsonObject) obj);
                return;
            case 3:
                PublishedNoteListFragment.onSearchNoteLoaded(this.fragment, (JsonObject) obj);
                return;
            default:
                PublishedNoteListFragment.onNoteLoaded(this.fragment, (JsonObject) obj);
                return;
        }
    }

    @Override
    public void f(s_2 networkError) {
        switch (this.kind) {
            case 2:
                PublishedNoteListFragment.onSearchError(this.fragment, networkError);
                return;
            case 4:
                PublishedNoteListFragment.onNoteRequestError(this.fragment, networkError);
                return;
            case 5:
                PublishedNoteListFragment.onListError(this.fragment, networkError);
                return;
            default:
                PublishedNoteListFragment.onNoteRequestFailed(this.fragment, networkError);
                return;
        }
    }

    @Override
    public void onRefresh() {
        PublishedNoteListFragment.onRefreshRequested(this.fragment);
    }

    public NoteRefreshListener(PublishedNoteListFragment publishedNoteListFragment, int kind) {
        this.kind = kind;
        this.fragment = publishedNoteListFragment;
    }
}
