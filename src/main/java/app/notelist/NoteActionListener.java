package app.notelist;

import com.valrovo.note.NoteFragment;

/**
 * Kind 0 refreshes the note and clears its modified flag. Any other kind hands the argument, which
 * must be a c.d_2, to handleEvent. The result is always null.
 */
public final class NoteActionListener implements o3.l_2 {
    public final int kind;
    public final NoteFragment note;

    @Override
    public final Object c(Object obj) {
        switch (this.kind) {
            case 0:
                this.note.refresh();
                this.note.setModified(false);
                return null;
            default:
                NoteFragment.handleEvent(this.note, (c.d_2) obj);
                return null;
        }
    }

    public NoteActionListener(NoteFragment noteFragment, int kind) {
        this.kind = kind;
        this.note = noteFragment;
    }
}
