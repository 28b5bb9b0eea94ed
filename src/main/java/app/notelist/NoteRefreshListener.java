/*
 * Sends Volley results and swipe-to-refresh gestures to a PublishedNoteListFragment, picking the
 * handler by the kind fixed at construction. Success and error use separate kind tables, and
 * refresh ignores kind.
 */
package app.notelist;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import com.valrovo.note.PublishedNoteListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class NoteRefreshListener implements SwipeRefreshLayout.OnRefreshListener, Response.Listener, Response.ErrorListener {
    public final int kind;
    public final PublishedNoteListFragment fragment;

    @Override
    public void onResponse(Object obj) {
        // Success objects must be JSONObjects; kinds 1 and 3 go to the search handlers, and every
        // other kind goes to onNoteLoaded.
        switch (this.kind) {
            case 1:
                this.fragment.onSearchResponse((JSONObject) obj);
                return;
            case 3:
                this.fragment.onSearchNoteLoaded((JSONObject) obj);
                return;
            default:
                this.fragment.onNoteLoaded((JSONObject) obj);
                return;
        }
    }

    @Override
    public void onErrorResponse(VolleyError networkError) {
        // An instance serving both callbacks of one request goes through both tables: with kind 1,
        // success goes to onSearchResponse but failure goes to the default onNoteRequestFailed.
        switch (this.kind) {
            case 2:
                this.fragment.onSearchError(networkError);
                return;
            case 4:
                this.fragment.onNoteRequestError(networkError);
                return;
            case 5:
                this.fragment.onListError(networkError);
                return;
            default:
                this.fragment.onNoteRequestFailed(networkError);
                return;
        }
    }

    @Override
    public void onRefresh() {
        this.fragment.onRefreshRequested();
    }

    public NoteRefreshListener(PublishedNoteListFragment publishedNoteListFragment, int kind) {
        this.kind = kind;
        this.fragment = publishedNoteListFragment;
    }
}
