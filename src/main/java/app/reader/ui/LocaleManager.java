/*
 * Reads the app language from the "lang" default preference and applies or snapshots it.
 * applyLanguage pushes it into the default locale and the context's resources, resolveLocale picks
 * and stores a language when none is set, and saveLanguage followed later by isLanguageChanged
 * tells whether the preference changed in between.
 */
package app.reader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager {
    /**
     * Snapshot taken by saveLanguage; held per instance and null until then.
     */
    private String pendingLang = null;
    /**
     * apply the specified Language for all activities of the app
     */
    public static void applyLanguage(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String languageToLoad = preferences.getString("lang", "fa");
        System.out.println("### languageToLoad = "+languageToLoad);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            config.setLocale(locale);
            context.createConfigurationContext(config);
        }
        // Runs on every API level, after the N branch too, updating the given context's resources
        // in place.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static Locale resolveLocale(Context ctx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String def = sp.getString("lang", null);
        String current = ctx.getResources().getConfiguration().locale.getLanguage();


        // With no stored language, the device language is kept only if it is fa, ar, en or az,
        // else fa is used; e.g. device "de" stores "fa". commit writes synchronously.
        if (TextUtils.isEmpty(def))
        {
            current = current.toLowerCase();
            def = "fa";
            if (current.equals("fa") || current.equals("ar") || current.equals("en") || current.equals("az"))
            {
                def = current;
            }
            sp.edit().putString("lang", def).commit();
        }
        String lang = sp.getString("lang", def);
        return new Locale(lang);
    }

    public boolean isLanguageChanged(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!sp.contains("lang"))
            return false;
        String lang = sp.getString("lang", "fa");
        // False until saveLanguage has run with the preference present; e.g. snapshot "fa" and
        // current "en" gives true.
        if(pendingLang == null)
            return false;
        return !lang.equals(pendingLang);
    }

    public void saveLanguage(Context ctx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!sp.contains("lang"))
            return;
        pendingLang = sp.getString("lang", "fa");
    }
}
