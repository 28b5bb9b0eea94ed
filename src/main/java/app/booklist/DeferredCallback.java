package app.booklist;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function1;

/**
 * Holds the chosen options until the dialog fires, then saves them together with the dialog passed
 * to invoke.
 */
public final class DeferredCallback implements Function1 {
    public final String title;
    public final int count;
    public final BookListOptionsDialog host;
    public final int flags;

    @Override
    public final Object invoke(Object dialog) {
        BookListOptionsDialog.saveOptions(host, count, flags, title, (MaterialDialog) dialog);
        return null;
    }

    public DeferredCallback(BookListOptionsDialog host, int category, int flags, String title) {
        this.host = host;
        // The category argument is kept in count and passed on as such.
        this.count = category;
        this.flags = flags;
        this.title = title;
    }

}
