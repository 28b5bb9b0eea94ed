/*
 * Dialog button action that opens the store listing for the reader package through a view intent
 * started from the stored activity.
 */
package app.booklist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valrovo.reader.gui.logic.BookLogic;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MarketRedirect implements Function1<MaterialDialog, Unit> {
    public final BookLogic.Fallback listener;
    public final Activity activity;

    @Override
    public final Unit invoke(MaterialDialog o) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The dialog passed to invoke is neither read nor dismissed here, and the stored fallback
        // is not called.
        intent.setData(Uri.parse("market://details?id=ir.valrovo.reader"));
        activity.startActivity(intent);
        return null;
    }

    public MarketRedirect(BookLogic.Fallback fallback, Activity activity) {
        listener = fallback;
        this.activity = activity;
    }

}
