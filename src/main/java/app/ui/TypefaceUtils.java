package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovo.reader.MyApplication;

public class TypefaceUtils {

    /**
     * style is a style such as Typeface.BOLD applied to the app-wide typeface; other views stay
     * unchanged.
     */
    public static void applyTypeface(View view, int style) {
        Typeface typeface= MyApplication.getTypeface();
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface, style);
        }
        if (view instanceof Button) {
            ((Button) view).setTypeface(typeface, style);
        }
    }

}
