/*
 * Reports whether the theme's primary text color counts as dark at a 0.5 threshold, resolving the
 * color from the given Context.
 */
package app.dialog;

import android.content.Context;

import androidx.annotation.CheckResult;

import com.afollestad.materialdialogs.utils.MDUtil;

public final class TextColorUtils {

    @CheckResult
    public static final boolean isLightTextColor(Context context) {
        MDUtil mdUtil = MDUtil.INSTANCE;
        return mdUtil.isColorDark(mdUtil.resolveColor(context, null, android.R.attr.textColorPrimary, null), 0.5);
    }

}
