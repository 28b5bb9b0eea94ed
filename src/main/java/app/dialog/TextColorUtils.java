package app.dialog;

import android.content.Context;

import androidx.annotation.CheckResult;

public final class TextColorUtils {

    /**
     * Compares the theme's primary text color against 0.5 on every call; the result must be used.
     */
    @CheckResult
    public static final boolean isLightTextColor(Context context) {
        m.d_2 dd = m.d_2.a;
        return dd.d(m.d_2.g(dd, context, null, android.R.attr.textColorPrimary, null, 10), 0.5);
    }

}
