/*
 * Bundles the six colors the reader paints with. getDefaultTheme builds the white-background set,
 * taking title and bookmark colors from app resources through the application-wide context. It is
 * the fallback theme and supplies per-field defaults for the themes ReaderSettings builds.
 */
package app.reader.display;

import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.valrovo.reader.MyApplication;

import ir.valrovo.reader.R;

public class ReaderTheme {
    public int background;
    public int pageBreakColor;
    public int fontColor;
    public int titleColor;
    public int defaultBookmarkColor;
    public int activeBookmarkColor;

    public static ReaderTheme getDefaultTheme() {
        ReaderTheme theme = new ReaderTheme();
        theme.background = Color.WHITE;
        theme.pageBreakColor = Color.parseColor("#eeeeee");
        theme.fontColor = Color.parseColor("#212121");
        theme.titleColor = ContextCompat.getColor(MyApplication.context, R.color.secondary_text);
        theme.defaultBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.gray_light);
        theme.activeBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.red_soft);
        return theme;
    }
}
