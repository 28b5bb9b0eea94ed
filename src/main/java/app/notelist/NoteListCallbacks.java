/*
 * Receives clicks on a note row, on its author line, or on one of its tags.
 */
package app.notelist;

import com.valrovo.note.PublishedNoteListFragment;

public interface NoteListCallbacks {
    void onAuthorClick(PublishedNoteListFragment.PublishedNoteItem noteItem);

    void onNoteClick(PublishedNoteListFragment.PublishedNoteItem noteItem);

    void onTagClick(String tag);
}
