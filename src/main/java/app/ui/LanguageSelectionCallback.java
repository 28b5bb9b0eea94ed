/*
 * Handles a tap in the language list. The position indexes the language value array, the chosen
 * code is saved synchronously under the lang preference, and the activity's language is then
 * reapplied.
 */
package app.ui;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.ui.LocaleManager;

import kotlin.jvm.functions.Function3;

public final class LanguageSelectionCallback implements Function3 {
    public final SharedPreferences prefs;
    public final String[] languages;
    public final AppCompatActivity activity;

    public LanguageSelectionCallback(SharedPreferences prefs, String[] languages, AppCompatActivity activity) {
        this.prefs = prefs;
        this.languages = languages;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object dialog, Object position, Object text) {
        // position arrives boxed as an Integer and indexes languages, so the name and value arrays
        // must share order and length.
        Integer index = (Integer) position;
        prefs.edit().putString("lang", languages[index.intValue()]).commit();
        LocaleManager.applyLanguage(activity);
        return null;
    }
}
