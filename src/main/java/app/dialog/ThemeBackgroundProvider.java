package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.utils.ColorsKt;

import ir.valrovo.reader.R;

/**
 * Each invoke() passes the dialog and the colorBackgroundFloating attribute to resolveColor again;
 * nothing is cached.
 */
final class ThemeBackgroundProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    final MaterialDialog dialog;

    @Override
    public Object invoke() {
        return ColorsKt.resolveColor(dialog,
                null,
                R.attr.colorBackgroundFloating, null);
    }

    ThemeBackgroundProvider(MaterialDialog dialog) {
        super(0);
        this.dialog = dialog;
    }
}
