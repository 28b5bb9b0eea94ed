/*
 * Two-argument callback that either sets a shared boolean flag to true (kinds 0 and 1) or passes a
 * dialog and its entered text to NoteFragment.onTitleEntered.
 */
package app.notelist;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.note.NoteFragment;

public final class NoteActionConsumer implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                ((boolean[]) this.target)[0] = true;
                return null;
            case 1:
                ((boolean[]) this.target)[0] = true;
                return null;
            default:
                // obj must be a MaterialDialog and obj2 a CharSequence.
                NoteFragment.onTitleEntered((NoteFragment) this.target, (MaterialDialog) obj, (CharSequence) obj2);
                return null;
        }
    }

    public NoteActionConsumer(NoteFragment noteFragment) {
        this.kind = 2;
        this.target = noteFragment;
    }

    /**
     * Only kinds 0 and 1 suit a flags array; any other kind would cast the array to NoteFragment
     * on invoke and throw ClassCastException.
     */
    public NoteActionConsumer(boolean[] flags, int kind) {
        this.kind = kind;
        this.target = flags;
    }
}
