/*
 * Click listener with two forms: a tag chip that reports its tag through NoteListAdapter, or a
 * search control that calls SearchViewG with a stored Context.
 */
package app.notelist;

import android.content.Context;
import android.view.View;

import com.valrovo.note.SearchViewG;

public final class TagClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * A String tag for kind 0 and a Context for kind 1.
     */
    public final Object argument;

    @Override
    public final void onClick(View view) {
        // Kind is set only by the constructors, so the casts below always match the stored types.
        switch (this.kind) {
            case 0:
                NoteListAdapter.onTagClick((NoteListAdapter) this.target, (String) this.argument, view);
                return;
            default:
                SearchViewG.onSearchClick((SearchViewG) this.target, (Context) this.argument, view);
                return;
        }
    }

    public TagClickListener(NoteListAdapter noteListAdapter, String str) {
        this.kind = 0;
        this.target = noteListAdapter;
        this.argument = str;
    }

    public TagClickListener(SearchViewG searchViewG, Context context) {
        this.kind = 1;
        this.target = searchViewG;
        this.argument = context;
    }
}
