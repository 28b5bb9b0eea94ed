/*
 * Holds app setup helpers built on Android and RxJava. The clipboard watcher keeps its manager and
 * listener in static fields, so each setup call can replace the previous registration; with
 * sharing enabled, it opens NotesActivity with newly copied text after a short debounce.
 * loadChangelog picks a localized HTML asset, and chooseLanguageOnFirstRun returns an Observable
 * that shows a language picker only the first time and completes when it closes.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import app.reader.ui.LocaleManager;
import com.valrovo.note.NotesActivity;

import ir.valrovo.reader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;

public class AppSetupUtils {
	/**
	 * Shared across calls so the next setup can unregister the listener that the previous call
	 * registered; nothing here resets these fields to null.
	 */
	private static ClipboardManager clipboardManager;
	private static ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
	

	public static void setupClipboardShare(Activity activity) {
        // The earlier registration is removed first, so any number of calls leaves at most one
        // listener from this method.
        if ((clipboardManager != null) && (clipboardListener != null)) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        // Read on every call; when false, the method only unregisters and adds nothing.
        boolean shareNote = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("share_note_on_copy", false);
        final Runnable copyRunnable = new Runnable() {
			public void run() {
				ClipData clip = clipboardManager.getPrimaryClip();
				// The clip may be gone or empty by now
				if (clip == null || clip.getItemCount() == 0) {
					return;
				}
				CharSequence text = clip.getItemAt(0).getText();
				// Clips without text (for example images or URIs) are not shared
				if (text == null) {
					return;
				}
				// The text goes in the copied_text extra of an ACTION_SEND intent aimed explicitly
				// at NotesActivity.
				Intent i = new Intent(activity, NotesActivity.class);
				i.putExtra("copied_text", text.toString());
				i.setType("text/plain");
				i.setAction(Intent.ACTION_SEND);
				activity.startActivity(i);
			}
		};
        // The Handler binds to the calling thread's Looper, so the delayed runnable later runs on
        // that same thread.
        final Handler handler = new Handler();
        if (shareNote) {
        	clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.addPrimaryClipChangedListener(clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				
				public void onPrimaryClipChanged() {
					if (clipboardManager != null
							&& clipboardManager.getPrimaryClip() != null
							&& clipboardManager.getPrimaryClip().getItemCount() != 0) {

						//2 برای کند شدن فراخوانی کلیپ تغییر
						handler.removeCallbacks(copyRunnable);
						// Removing before posting debounces: clip changes at 0, 100 and 300 ms
						// produce a single run at 700 ms.
						handler.postDelayed(copyRunnable, 400);
					}
				}
			});
        }
	}



	/**
	 * The English changelog is the default, and only the six listed language codes select another
	 * file. Indonesian is matched as "in", the legacy code that Locale reports, while its asset
	 * file is named with "id".
	 */
	public static String loadChangelog(Activity activity) {
  		AssetManager as = activity.getAssets();
  		String asset = "html/about/changes-en.html";
  		String lang= activity.getResources().getConfiguration().locale.getLanguage();
  		if (lang.equalsIgnoreCase("fa"))
  			asset = "html/about/changes-fa.html";
  		else if (lang.equalsIgnoreCase("az"))
  			asset = "html/about/changes-az.html";
  		else if (lang.equalsIgnoreCase("zh"))
  			asset = "html/about/changes-zh.html";
  		else if (lang.equalsIgnoreCase("ur"))
  			asset = "html/about/changes-ur.html";
                else if (lang.equalsIgnoreCase("in"))
  			asset = "html/about/changes-id.html";
  		else if (lang.equalsIgnoreCase("ar"))
  			asset = "html/about/changes-ar.html";

  		try {
 			InputStream i = as.open(asset);
 			// The buffer is sized by available() and filled by one read call; new String decodes
 			// the bytes with the platform default charset.
 			byte[] buf = new byte[i.available()];
 			i.read(buf);
 			i.close();
 			String data = new String(buf);
 			return data;
  		} catch (IOException e) {
  			e.printStackTrace();
  			return "";
  		}
    }	
	
	/**
	 * The flag is written before the dialog appears, so closing the picker without a choice still
	 * counts as the first run being done.
	 */
	public static Observable<String> chooseLanguageOnFirstRun(final AppCompatActivity activity) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override public void call(final Subscriber<? super String> subscriber) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				// The picker was already shown earlier: emit and complete at once, so callers
				// continue as they would after a dismissal.
				if (prefs.getBoolean("select-lang-first-time", false)) {
					subscriber.onNext("");
					subscriber.onCompleted();
				} else {
					// commit writes synchronously, so the flag is stored before the dialog is
					// shown.
					prefs.edit().putBoolean("select-lang-first-time", true).commit();
					Locale systemLoc = LocaleManager.resolveLocale(activity);
					final String [] languages = activity.getResources().getStringArray(R.array.languages_value);
					List<String> languageCodes = Arrays.asList(languages);
					int language = languageCodes.indexOf(systemLoc.toString());
					MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
					dialog.title(R.string.language, null);
					DialogListExtKt.listItems(dialog, R.array.languages_name, null, //
							null, false, new LanguageSelectionCallback(prefs, languages, activity));
					// The subscriber gets its empty string and completion only on dismissal,
					// whether or not a language was picked.
					dialog.setOnDismissListener(new DismissSubscriberListener(this, subscriber));
					dialog.show();
				}
			}
		});
	}


}
