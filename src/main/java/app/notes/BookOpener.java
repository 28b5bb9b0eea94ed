/*
 * Launches the reader screen for a book from the Activity held by the singleton, and keeps a map
 * from book id text to last page text. getInstance has to run first, because both launch methods
 * start activities from the Activity it stores.
 */
package app.notes;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.notelist.NoteIdFormatter;
import com.valrovo.reader.engine.engine.ReaderActivity;

import java.util.HashMap;

/**
 * Process-wide singleton. It keeps the Activity of the latest getInstance call and starts books
 * from it.
 */
public class BookOpener {

	private static BookOpener instance;

	HashMap<String, String> pageByBook = new HashMap<>();
	private Activity activity;

	public void openBookNewTask(long bookId, boolean isRoot) {
		Intent intent = new Intent(this.activity, ReaderActivity.class);
		intent.putExtra("bookid", bookId);
		intent.putExtra("isRoot", isRoot);
		activity.startActivity(intent);
		System.out.println("### open book by NEW task. bookId = "+bookId);
	}

	private BookOpener(Activity activity) {
		super();
		this.activity = activity;
		PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Synchronized so two threads can't both see null and build two instances; the stored Activity
	 * is replaced on every call.
	 */
	public synchronized static BookOpener getInstance(Activity activity) {
		if (instance == null)
			instance = new BookOpener(activity);
		instance.activity = activity;

		return instance;

	}

	public void setLastPage(long bookId, int page) {
		if (pageByBook.containsKey(""+bookId)) {
			pageByBook.remove(""+bookId);
		}
		pageByBook.put(NoteIdFormatter.concatLongString(bookId, ""), ""+page);
	}

	public void startIntentNewTask(Intent intent) {
		// NEW_TASK together with MULTIPLE_TASK puts the launch in a fresh task even if one for the
		// same activity already exists.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.getLongExtra("bookid", 0L);
		activity.startActivity(intent);
	}

}
