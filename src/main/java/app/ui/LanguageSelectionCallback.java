package app.ui;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import app.reader.ui.LocaleManager;
import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function3;

public final class LanguageSelectionCallback implements Function3 {
    public final SharedPreferences prefs;
    public final String[] languages;
    public final AppCompatActivity activity;

    public LanguageSelectionCallback(SharedPreferences sharedPreferences, String[] stringArray, AppCompatActivity appCompatActivity) {
        this.prefs = sharedPreferences;
        this.languages = stringArray;
        this.activity = appCompatActivity;
    }

    @Override
    public final Object invoke(Object object1, Object object2, Object object3) {
        SharedPreferences sharedPreferences = this.prefs;
        String[] sArray = this.languages;
        AppCompatActivity appCompatActivity = this.activity;
        // The dialog and item text are unused; only the chosen position matters.
        MaterialDialog dialog = (MaterialDialog) object1;
        Integer index = (Integer) object2;
        CharSequence charSequence = (CharSequence) object3;
        // index must lie within languages. commit() writes synchronously, so the value under
        // "lang" is stored before applyLanguage is called.
        sharedPreferences.edit().putString("lang", sArray[index.intValue()]).commit();
        LocaleManager.applyLanguage(appCompatActivity);
        // Always returns null.
        return null;
    }
}
