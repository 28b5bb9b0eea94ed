package app.notelist;

import app.json.JsonObject;

import com.valrovo.note.NoteLoader;

import o.s_2;

/**
 * Sends a request's result to the loader. The success object must be a JsonObject.
 */
public final class NoteResultHandler implements o.p_2.b_2, o.p_2.a_2 {
    public final NoteLoader loader;

    public NoteResultHandler(NoteLoader noteLoader, int kind) {
        this.loader = noteLoader;
    }

    @Override
    public void d(Object obj) {
        NoteLoader.handleSuccess(this.loader, (JsonObject) obj);
    }

    @Override
    public void f(s_2 networkError) {
        NoteLoader.handleError(this.loader, networkError);
    }
}
