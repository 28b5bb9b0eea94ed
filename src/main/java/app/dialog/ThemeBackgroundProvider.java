package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.utils.ColorsKt;

import ir.valrovo.reader.R;

/**
 * Each invoke() passes the event and the colorBackgroundFloating attribute to resolveColor again;
 * nothing is cached.
 */
final class ThemeBackgroundProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    final MaterialDialog event;

    @Override
    public Object invoke() {
        return ColorsKt.resolveColor(event,
                null,
                R.attr.colorBackgroundFloating, null);
    }

    ThemeBackgroundProvider(MaterialDialog event) {
        super(0);
        this.event = event;
    }
}
