/*
 * Adapts one of two targets to a Kotlin one-argument function, with the constructor that ran
 * setting kind to 0 for a BookScanner or 1 for a FileCopier. invoke switches on kind, casts the
 * target back to its type and the argument to MaterialDialog, and always returns null.
 */
package reader.toc;

import app.book2.BookScanner;
import app.book2.FileCopier;
import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function1;

public final class DelegatingCallback implements Function1 {
    public final Object target;
    public final int kind;

    public DelegatingCallback(BookScanner scanner) {
        kind = 0;
        target = scanner;
    }

    public DelegatingCallback(FileCopier copier) {
        kind = 1;
        target = copier;
    }

    @Override
    public final Object invoke(Object p) {
        switch (kind) {
            case 0: {
                BookScanner t = (BookScanner) target;
                // p must be a MaterialDialog or null, and any other type throws ClassCastException.
                MaterialDialog p0 = (MaterialDialog) p;
                return null;
            }
            // Any kind other than 0 ends up here, and only the FileCopier constructor sets 1, so
            // the cast of target holds for objects built through these constructors.
            default: {
                FileCopier t = (FileCopier) target;
                MaterialDialog p0 = (MaterialDialog) p;
                t.cancel();
                return null;
            }
        }
    }
}
