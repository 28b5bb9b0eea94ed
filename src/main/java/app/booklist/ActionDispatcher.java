/*
 * Adapts four dialog callbacks to one two-argument Kotlin function. Each constructor stores a pair
 * of collaborators in first and second and fixes kind, and invoke switches on kind to cast them
 * back and act on the dialog's arguments. Kind 0 renames a book, kind 1 forwards a picked colour,
 * and kinds 2 and 3 hand a label edit to a static onInput helper.
 */
package app.booklist;

import app.book.LibraryDatabase;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.books.BookListAdapter;
import com.valrovo.books.BookListDragableFragment;
import com.valrovo.note.Label;
import com.valrovo.note.NoteHelper;
import com.valrovo.note.NoteSaver;

import kotlin.jvm.functions.Function2;

import handlers.DialogHandler;

public final class ActionDispatcher implements Function2 {
    public final Object second;
    public final Object first;
    /**
     * Only the constructors set this, to a value from 0 to 3, and it decides how first, second and
     * the invoke arguments are cast, so each constructor's argument types must match its case.
     */
    public final int kind;

    @Override
    public final Object invoke(Object v1, Object v2) {
        switch (kind) {
            case 0: {
                BookListAdapter.ViewHolder viewHolder = (BookListAdapter.ViewHolder) first;
                final BookListDragableFragment.BookItem item = (BookListDragableFragment.BookItem) second;
                // The dialog argument v1 is not read in this case; only the typed text in v2 is
                // used.
                CharSequence input = (CharSequence) v2;

                // The database row, keyed by the book number as a string, is updated before the
                // in-memory book and the visible title, so all three end up holding the same text.
                LibraryDatabase.getInstance().updateBookTitle(item.book.bookNumber + "", input.toString());
                item.book.title = input.toString();
                viewHolder.titleView.setText(input);
                return null;
            }
            case 1: {
                DialogHandler handler = (DialogHandler) this.first;
                MaterialDialog dialog = (MaterialDialog) second;
                Integer color = (Integer) v2;

                // The colour travels as the second argument, with null for the first and third,
                // and the dialog closes only after the handler returns.
                handler.handle(null, color, null);
                dialog.dismiss();
                return null;
            }
            case 2: {
                NoteHelper.Editor editor = (NoteHelper.Editor) first;
                Label label = (Label) second;
                MaterialDialog dialog = (MaterialDialog) v1;
                CharSequence input = (CharSequence) v2;
                NoteHelper.Editor.onInput(editor, label, dialog, input);
                return null;
            }
            // Kind 3, set by the NoteSaver constructor, lands here.
            default: {
                NoteSaver saver = (NoteSaver) first;
                Label label = (Label) second;
                MaterialDialog dialog = (MaterialDialog) v1;
                CharSequence input = (CharSequence) v2;
                NoteSaver.onInput(saver, label, dialog, input);
                return null;
            }
        }
    }

    public ActionDispatcher(NoteSaver first, Label second) {
        this.kind = 3;
        this.first = first;
        this.second = second;
    }

    public ActionDispatcher(NoteHelper.Editor first, Label second) {
        this.kind = 2;
        this.first = first;
        this.second = second;
    }

    public ActionDispatcher(DialogHandler first, MaterialDialog second) {
        this.kind = 1;
        this.first = first;
        this.second = second;
    }

    public ActionDispatcher(BookListAdapter.ViewHolder first, BookListDragableFragment.BookItem second) {
        this.kind = 0;
        this.first = first;
        this.second = second;
    }

}
