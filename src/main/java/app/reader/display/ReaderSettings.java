/*
 * Loads and stores reader display preferences, keeping the reader and the notes view in two
 * separate private preference files. Instances come only from getLastConfig or getNotesConfig,
 * which build a new object on each call and run loadSettings to copy stored values into the public
 * fields. Most getters skip those fields and read the file again with defaults of their own, while
 * setters commit at once without touching the fields. Static helpers such as applyFontToView and
 * getFontPath go through a new last-config instance on the application-wide context.
 */
package app.reader.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.DialogUtils;

import com.valrovo.reader.MyApplication;

import ir.valrovo.reader.R;

public class ReaderSettings {
    public SharedPreferences prefs;

    /**
     * loadSettings overwrites every one of these fields, so an initializer matters only where
     * loadSettings passes the field itself as the default, as for erabColor and removeErab.
     */
    public float fontSize;
    public int themeSpinnerPosition = 2;
    public int fontPosition;
    public int padding = 50;
    public float lineSpace = 1.5f;
    public String fontName = "BMitra";
    public boolean justify = true;
    public boolean coloredAccent = true;
    public int screenOrientation;
    public float screenLight;

    public boolean autoCheckBox;
    public boolean removeErab = false;

    public int erabColor = 2;
    public Context context;

    /**
     * Builds a new theme from the stored position, not the loaded themeSpinnerPosition field: 1 is
     * black with white text, 2 and 3 use the two sepia resource sets, 4 is the custom theme, and 0
     * or any unknown value gives the default theme.
     */
    public ReaderTheme getTheme() {
        ReaderTheme theme = null;
        switch (getThemePosition()) {
            case 1:
                theme = new ReaderTheme();
                theme.background = Color.BLACK;
                theme.pageBreakColor = Color.parseColor("#525252");
                theme.fontColor = Color.WHITE;
                theme.titleColor = ContextCompat.getColor(MyApplication.context, R.color.secondary_text);
                theme.defaultBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.gray_light);
                theme.activeBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.red_soft);
                break;
            case 2:
                theme = new ReaderTheme();
                theme.background = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_back);
                theme.pageBreakColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_page_break);
                theme.fontColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_font);
                theme.titleColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_title);
                theme.defaultBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_default_bookmark);
                theme.activeBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_light_active_bookmark);
                break;
            case 3:
                theme = new ReaderTheme();
                theme.background = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_back);
                theme.pageBreakColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_page_break);
                theme.fontColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_font);
                theme.titleColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_title);
                theme.defaultBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_default_bookmark);
                theme.activeBookmarkColor = ContextCompat.getColor(MyApplication.context, R.color.reader_theme_sepia_active_bookmark);
                break;
            case 4:
                // Custom colors live in the app's default preferences, not this object's file, so
                // both configs share them; a missing key falls back to the matching default-theme
                // color.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.context);
                theme = new ReaderTheme();
                ReaderTheme defaultTheme = ReaderTheme.getDefaultTheme();
                theme.background = preferences.getInt("custom_theme_back", defaultTheme.background);
                theme.pageBreakColor = preferences.getInt("custom_theme_page_break", defaultTheme.pageBreakColor);
                theme.fontColor = preferences.getInt("custom_theme_font", defaultTheme.fontColor);
                // Title and active bookmark colors are not customizable and come from the default
                // theme.
                theme.titleColor = defaultTheme.titleColor;
                theme.defaultBookmarkColor = preferences.getInt("custom_theme_bookmark", defaultTheme.defaultBookmarkColor);
                theme.activeBookmarkColor = defaultTheme.activeBookmarkColor;
                break;
            case 0:
            default:
                theme = ReaderTheme.getDefaultTheme();
        }
        return theme;
    }

    private boolean notesMode;

    private ReaderSettings(Context context, boolean notesMode) {
        this.context = context;
        this.notesMode = notesMode;
        // The two file names give the reader and notes views independent settings.
        prefs = context.getSharedPreferences(notesMode ? "notes_config.xml" : "last_config.xml", Context.MODE_PRIVATE);
    }

    /**
     * Applies the last-config font and size to a view; with no typeface path the view keeps its
     * current typeface.
     */
    public static void applyFontToView(TextView textView) {
        ReaderSettings settings = ReaderSettings.getLastConfig(MyApplication.context);
        settings.getFontPosition();

        Typeface tf = ReaderSettings.getTypeface(MyApplication.context);
        if (tf != null)
            textView.setTypeface(tf);
        float baseFontSize = settings.getDefaultTextSize();
        DisplayMetrics dm = MyApplication.context.getResources().getDisplayMetrics();
        // setTextSize takes sp, so the pixel size is divided back by scaledDensity: at
        // scaledDensity 2 the 22 sp base is 44 px, ratio 0.9 gives 39.6 px, and the view gets 19.8
        // sp.
        float newFontSize = baseFontSize * settings.getFontSize() / dm.scaledDensity;
        textView.setTextSize(newFontSize);
    }

    /**
     * Synchronized, yet each call returns a new instance, so callers never share fields and see
     * later changes only through getters.
     */
    public synchronized static ReaderSettings getLastConfig(Context context) {
        ReaderSettings settings = new ReaderSettings(context, false);
        settings.loadSettings();
        return settings;
    }

    public synchronized static ReaderSettings getNotesConfig(Context context) {
        ReaderSettings settings = new ReaderSettings(context, true);
        settings.loadSettings();
        return settings;
    }

    /**
     * Returns null for a null or empty path, and loads a new Typeface from assets on every other
     * call.
     */
    public static Typeface getTypeface(Context context) {
        String path = ReaderSettings.getFontPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        } else {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), path);
            return tf;
        }
    }

    /**
     * Maps the stored font position, read through a new last config, to an asset path; 13 returns
     * null, and positions outside 0 to 13 fall through to the fixed name at the end.
     */
    public static String getFontPath() {
        int fontPosition = ReaderSettings.getLastConfig(MyApplication.context).getFontPosition();
        switch (fontPosition) {
            case 0:
                return "fonts/GhbMitra.ttf";
            case 1:
                return "fonts/GhbMitraBold.ttf";
            case 2:
                return "fonts/GhbZar.ttf";
            case 3:
                return "fonts/GhbZarBold.ttf";
            case 4:
                return "fonts/GhbNazanin.ttf";
            case 5:
                return "fonts/GhbNazaninBold.ttf";
            case 6:
                return "fonts/GhbNassim.ttf";
            case 7:
                return "fonts/GhbFerdosi.ttf";
            case 8:
                return "fonts/GhbKoodak.ttf";
            case 9:
                return "fonts/IRANSansMobile.ttf";
            case 10:
                return "fonts/GhbMosawi.ttf";
            case 11:
                return "fonts/GhbMosawiBold.ttf";
            case 12:
                return "fonts/Sahel.ttf";
            case 13:
                return null;
        }
        String fontpath = "IRANSansMobile.ttf";
        return fontpath;
    }

    /**
     * Called by each factory right after construction, so any int-stored size is converted before
     * getFontSize can read it.
     */
    private void loadSettings() {
        fontPosition = prefs.getInt("fontPosition", 0);
        themeSpinnerPosition = prefs.getInt("themeSpinnerPosition", 0);
        try {
            // getFloat throws ClassCastException when the key holds an int, which sends such sizes
            // to the conversion; a missing key just yields 0.9.
            fontSize = prefs.getFloat("size", 0.9f);
        } catch (Exception e) {
            // Older configs stored the size as an int; convert it to the float ratio
            float defaultfontsize = getDefaultTextSize();
            // Example: 22 sp at scaledDensity 2 is 44 px; a stored 40 gives 40 / 44 * 10 = 9.09,
            // truncated to 9, so the ratio becomes 0.9, keeping one decimal place.
            float f = prefs.getInt("size", (int) defaultfontsize) * 1.0f / defaultfontsize * 10;
            f = (int) f;
            fontSize = f * 1.0f / 10;
            // Writing the float replaces the int, so later getFloat reads of this key stop
            // throwing; commit writes synchronously.
            prefs.edit().putFloat("size", fontSize).commit();
        }

        erabColor = prefs.getInt("erabColor", erabColor);

        screenOrientation = prefs.getInt("screen_orintation", 1);
        screenLight = prefs.getFloat("screen_light", -1);
        padding = prefs.getInt("padding", 20);
        fontName = prefs.getString("font", "Default");
        lineSpace = prefs.getFloat("lieSpace", 1.2f);
        justify = prefs.getBoolean("isJustify", true);
        removeErab = prefs.getBoolean("isRemoveErab", removeErab);
        prefs.getBoolean("isRtl", true);
        coloredAccent = prefs.getBoolean("isColoredAccent", false);

        autoCheckBox = prefs.getBoolean("mCheckBoxAuto", true);

        // Below API 19 the colored accent is forced off whatever is stored; isColoredAccent does
        // not apply this check.
        if (Build.VERSION.SDK_INT < 19) {
            coloredAccent = false;
        }
    }

    public boolean isCheckBoxAuto() {
        return prefs.getBoolean("mCheckBoxAuto", true);
    }

    /**
     * 22 sp converted to pixels with current display metrics; the stored size is a multiplier of
     * this base.
     */
    public float getDefaultTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, MyApplication.context.getResources().getDisplayMetrics());
    }

    public float getScreenLight() {
        return prefs.getFloat("screen_light", -1);
    }

    /**
     * Unlike loadSettings, the default here is true from API 19 up, with no lower-API override.
     */
    public boolean isColoredAccent() {
        boolean coloredAccent = Build.VERSION.SDK_INT >= 19;

        return prefs.getBoolean("isColoredAccent", coloredAccent);
    }

    public int getErabColor() {
        return prefs.getInt("erabColor", 2);
    }

    public int getFontPosition() {
        int fPosition = context.getResources().getInteger(R.integer.reader_settings_default_font_position);
        System.out.println("### fPosition = "+ fPosition);
        return prefs.getInt("fontPosition", fPosition);
    }

    public boolean isJustify() {
        return prefs.getBoolean("isJustify", true);
    }

    public float getLineSpace() {
        return prefs.getFloat("lieSpace", 1.45f);
    }

    public int getScreenOrientation() {
        int screen = prefs.getInt("screen_orintation", 1);
        return screen;
    }

    /**
     * The notes default is a raw 24, while the reader default is 40 passed through
     * DialogUtils.dpToPx.
     */
    public int getPadding() {
        long startNano = System.nanoTime();
        int mPadding = prefs.getInt("padding", notesMode ? 24 : (int) DialogUtils.dpToPx(40));
        System.out.println("### getPadding time = " + (System.nanoTime()-startNano)/1000000);
        return mPadding;
    }

    public int getPageTransition() {
        return prefs.getInt("page_transition", 0);
    }

    /**
     * A stored isRtl value wins; otherwise en, az and zh, matched case-insensitively, default to
     * left-to-right and any other or null language to right-to-left, so "EN" with nothing stored
     * gives false.
     */
    public boolean isRtl(String language) {
        boolean isLtr = false;
        if ("en".equalsIgnoreCase(language) || "az".equalsIgnoreCase(language) || "zh".equalsIgnoreCase(language)) {
            isLtr = true;
        }
        boolean rtl = prefs.getBoolean("isRtl", !isLtr);

        return rtl;
    }

    /**
     * The default ratio is parsed from a string resource, so a non-numeric resource throws
     * NumberFormatException.
     */
    public float getFontSize() {
        System.nanoTime();
        String sizeStr = context.getResources().getString(R.string.reader_settings_default_font_size);
        float sizeFloat = Float.parseFloat(sizeStr);
        float realSize = prefs.getFloat("size", sizeFloat);
        return realSize;
    }

    /**
     * The getDefaultTextSize base times the stored ratio: 44 px and 0.9 give 39.6 px.
     */
    public float getFontPixelSize() {
        float baseFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, MyApplication.context.getResources().getDisplayMetrics());
        float newFontSize = baseFontSize * getFontSize();
        return newFontSize;
    }

    /**
     * Defaults to 0, the default theme, in notes mode and 2, the light sepia theme, otherwise.
     */
    public int getThemePosition() {
        return prefs.getInt("themeSpinnerPosition", notesMode ? 0 : 2);
    }

    @Override
    public String toString() {
        return "[ReaderSettings] size " + fontSize
                + " padding: " + padding
                + " fontname:" + fontName
                + " lieSpace: " + lineSpace
                + " themeSpinnerPosition: " + themeSpinnerPosition
                + " isJustify: " + justify
                + " isColoredAccent: " + coloredAccent
                + " screenOrintaion: " + screenOrientation
                + " screenLight: " + screenLight
                + " fontPosition: " + fontPosition
                + " mCheckBoxAuto: " + autoCheckBox
                + " isRemoveErab: " + removeErab
                + " erabColor: " + erabColor;
    }

    /**
     * Commits synchronously but leaves this instance's fontPosition field unchanged.
     */
    public void setFontPosition(int position) {
        prefs.edit().putInt("fontPosition", position).commit();
    }

    /**
     * getTheme reads the stored position and reflects this at once, while themeSpinnerPosition
     * keeps the loaded value.
     */
    public void setThemePosition(int position) {
        prefs.edit().putInt("themeSpinnerPosition", position).commit();
    }
}
