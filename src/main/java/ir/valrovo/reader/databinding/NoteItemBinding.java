/*
 * Inflates the note_item layout and looks up its child views once, exposing them as fields so
 * callers avoid repeated findViewById calls.
 */
package ir.valrovo.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import ir.valrovo.reader.R;

/**
 * View binding of R.layout.note_item.
 */
public final class NoteItemBinding {
    private final RelativeLayout root;
    /**
     * back is the root itself, not a separate child, so both fields refer to the same
     * RelativeLayout.
     */
    public final RelativeLayout back;
    public final TextView title;
    public final TextView desc;
    public final TextView username;
    public final FlexboxLayout tagsContainer;

    private NoteItemBinding(RelativeLayout root) {
        this.root = root;
        back = root;
        title = root.findViewById(R.id.title);
        desc = root.findViewById(R.id.desc);
        username = root.findViewById(R.id.username);
        tagsContainer = root.findViewById(R.id.tags_container);
    }

    public static NoteItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // inflate returns the new layout's root only when attachToParent is false; when it is true
        // it returns parent, which then becomes the cast root.
        return new NoteItemBinding((RelativeLayout) inflater.inflate(R.layout.note_item, parent, attachToParent));
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
