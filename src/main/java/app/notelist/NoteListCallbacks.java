package app.notelist;

import com.valrovo.note.PublishedNoteListFragment;

/**
 * The adapter skips these calls entirely when no callback was supplied.
 */
public interface NoteListCallbacks {
    void onNoteDelete(PublishedNoteListFragment.PublishedNoteItem noteItem);

    void onNoteEdit(PublishedNoteListFragment.PublishedNoteItem noteItem);

    void onTagClick(String tag);
}
