/*
 * Inflates the published_note_list layout and resolves its swipe-refresh, list, search, retry, tag
 * and progress views once into public fields.
 */
package ir.valrovo.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrovo.note.SearchViewG;

import ir.valrovo.reader.R;

/**
 * View binding of R.layout.published_note_list.
 */
public final class PublishedNoteListBinding {
    /**
     * Kept as a plain View, so unlike NoteItemBinding no cast is made on inflation and any root
     * type works.
     */
    private final View root;
    public final SwipeRefreshLayout swipeRefresh;
    public final RecyclerView recyclerView;
    public final SearchViewG searchView;
    public final View retryView;
    public final LinearLayout tagsContainer;
    public final View progressBar;

    private PublishedNoteListBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the inflated layout lacks, so any of these fields
        // may be null if the layout has no such view.
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        recyclerView = root.findViewById(R.id.recycler_view);
        searchView = root.findViewById(R.id.search_view);
        retryView = root.findViewById(R.id.retry_view);
        tagsContainer = root.findViewById(R.id.tags_container);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    public static PublishedNoteListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new PublishedNoteListBinding(inflater.inflate(R.layout.published_note_list, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
