package app.booklist;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function1;

/**
 * Holds the chosen options until the dialog fires, then saves them together with the dialog passed
 * to invoke.
 */
public final class DeferredCallback implements Function1 {
    public final String order;
    public final int showMode;
    public final BookListOptionsDialog host;
    public final int columnCount;

    @Override
    public final Object invoke(Object dialog) {
        BookListOptionsDialog.saveOptions(host, showMode, columnCount, order, (MaterialDialog) dialog);
        return null;
    }

    public DeferredCallback(BookListOptionsDialog host, int showMode, int columnCount, String order) {
        this.host = host;
        // The showMode argument is kept in showMode and passed on as such.
        this.showMode = showMode;
        this.columnCount = columnCount;
        this.order = order;
    }

}
