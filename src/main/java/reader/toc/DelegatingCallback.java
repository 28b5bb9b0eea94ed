package reader.toc;

import app.book2.BookScanner;
import app.book2.FileCopier;
import app.dialog.CallbackEvent;

import app.function.Function;

public final class DelegatingCallback implements Function {
    public final Object target;
    /**
     * kind records which constructor ran, so apply can cast target back: 0 for BookScanner, 1 for
     * FileCopier.
     */
    public final int kind;

    public DelegatingCallback(BookScanner t) {
        kind = 0;
        target = t;
    }

    public DelegatingCallback(FileCopier t) {
        kind = 1;
        target = t;
    }

    @Override
    public final Object apply(Object p) {
        switch (kind) {
            case 0: {
                BookScanner t = (BookScanner) target;
                // p must be a CallbackEvent or null, and any other type throws ClassCastException.
                CallbackEvent p0 = (CallbackEvent) p;
                return null;
            }
            default: {
                FileCopier t = (FileCopier) target;
                CallbackEvent p0 = (CallbackEvent) p;
                t.onDialogCallback();
                return null;
            }
        }
    }
}
