/*
 * Lets a PublishedNoteListFragment receive both callbacks of one Volley request through a single
 * object.
 */
package app.notelist;

import org.json.JSONObject;

import com.valrovo.note.PublishedNoteListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sends a request's result to the loader. The success object must be a JSONObject.
 */
public final class NoteResultHandler implements Response.Listener, Response.ErrorListener {
    public final PublishedNoteListFragment loader;

    /**
     * The kind value is not kept, so every instance routes results the same way.
     */
    public NoteResultHandler(PublishedNoteListFragment noteLoader, int kind) {
        this.loader = noteLoader;
    }

    @Override
    public void onResponse(Object obj) {
        this.loader.onListLoaded("", (JSONObject) obj);
    }

    @Override
    public void onErrorResponse(VolleyError networkError) {
        this.loader.onListError(networkError);
    }
}
