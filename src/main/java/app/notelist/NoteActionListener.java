package app.notelist;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.note.NoteFragment;

/**
 * Kind 0 refreshes the note and clears its modified flag. Any other kind hands the argument, which
 * must be a MaterialDialog, to onSaveConfirmed. The result is always null.
 */
public final class NoteActionListener implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final NoteFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                this.fragment.refresh();
                this.fragment.setModified(false);
                return null;
            default:
                NoteFragment.onSaveConfirmed(this.fragment, (MaterialDialog) obj);
                return null;
        }
    }

    public NoteActionListener(NoteFragment noteFragment, int kind) {
        this.kind = kind;
        this.fragment = noteFragment;
    }
}
