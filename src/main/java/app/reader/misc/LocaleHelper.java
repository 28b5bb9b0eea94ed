/*
 * Builds a Context whose resources use the language stored under the "lang" preference, with "fa"
 * as the default. wrapContext reads the preference and applies the locale in one of three ways by
 * API level. From N it also sets the default LocaleList and makes a configuration context. From
 * JELLY_BEAN_MR1 it makes a configuration context. Below that it updates the Resources of the
 * given context in place. In every case the result is wrapped in a LocaleContextWrapper.
 */
package app.reader.misc;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {


    public static String[] SUPPORTED_LANGUAGES = {"fa", "ar", "en", "az", "ur", "zh"};

    public static class LocaleContextWrapper extends ContextWrapper {

        public LocaleContextWrapper(Context base) {
            super(base);
        }

        public static LocaleContextWrapper wrapContext(Context context) {
            Resources res = context.getResources();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String language = pref.getString("lang", "fa");
            Locale newLocale = new Locale(language);
            Configuration configuration = res.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale);

                LocaleList localeList = new LocaleList(newLocale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);

                context = context.createConfigurationContext(configuration);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(newLocale);

                context = context.createConfigurationContext(configuration);

            } else {
                configuration.locale = newLocale;

                res.updateConfiguration(configuration, res.getDisplayMetrics());


            }

            return new LocaleContextWrapper(context);
        }
    }
}
