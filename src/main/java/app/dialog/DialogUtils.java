package app.dialog;

import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.valrovo.reader.MyApplication;

/**
 * Digits and numbers in the app's language: Persian digits for fa, Arabic-Indic digits for ar,
 * unchanged otherwise.
 */
public class DialogUtils {

    /** text with its digits in the language the user chose (setting "lang", fa when unset). */
    public static String formatDigits(String text) {
        return localize(text, PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString("lang", "fa"));
    }

    /** text with its digits written for lang; no text (a book page opened by an unknown number) gives "". */
    public static String localize(String text, String lang) {
        if (text == null) {
            return "";
        }
        char zero;
        if ("fa".equals(lang)) {
            zero = '\u06f0';
        } else if ("ar".equals(lang)) {
            zero = '\u0660';
        } else {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return sb.toString();
    }

    /** A count (a number or its text) for lang. */
    public static String formatCount(Object count, String lang) {
        return localize(String.valueOf(count), lang);
    }

    /** A file size text for lang. */
    public static String formatFileSize(String size, String lang) {
        return localize(size, lang);
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
