/*
 * Keeps the app's library in one SQLite file ("zohoorlibrary", schema version 93) behind a single
 * lazily created helper. Nearly every method calls ensureOpen first, so the writable handle is
 * reopened after a close such as the one in restoreBackup. Books are read joined to the offline
 * catalogue, and highlights are stepped through by block and index, with multi-part highlights
 * tied together by related_id. Most writes notify registered Observers through ChangeNotifier and
 * ask SyncManager to sync an event class. onCreate builds the current schema in one pass, while
 * onUpgrade replays numbered steps keyed on oldVersion, so a schema change has to go into both.
 */
package app.book;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.db.SqlRunner;

import app.notes.FavBookEntry;

import app.reader.display.ReaderSettings;

import app.reader.ui.DateFields;

import app.sync.BookChangeEvent;
import app.sync.SearchChangeEvent;
import app.sync.SyncManager;
import app.sync.SyncTable;

import model.DownloadItem;

import app.book2.TextNormalizer;

import com.valrovo.net.download.DownloadRecords;
import com.valrovo.note.Note;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.reader.ReaderTables;
import com.valrovo.reader.engine.engine.search.SearchIndex;
import com.valrovo.reader.gui.logic.BookLogic;

import ir.valrovo.reader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.jsoup.Jsoup;

/**
 * Methods that read or write shared state are mostly synchronized on this one instance, so calls
 * from different threads take turns on the same handle.
 */
public class LibraryDatabase extends SQLiteOpenHelper {

	/**
	 * Created by whichever of getInstance or getInstanceWithContext runs first; the context passed
	 * on later calls is never used.
	 */
	private static LibraryDatabase instance;

	/**
	 * buildColorFilter treats this value the same as 2: ranged highlights narrowed to the colours
	 * ticked in preferences.
	 */
	public static final int ALL_HIGHLIGHTS = 0;

	/**
	 * Null until the first ensureOpen, and replaced whenever it is found closed.
	 */
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Holds the Observers registered through addObserver; book writes pass the changed BookEntry
	 * as the notification argument.
	 */
	private ChangeNotifier notifier;

	private LibraryDatabase(Context context) {
		// The 93 here must equal the last step tested in onUpgrade, because an existing file is
		// only upgraded up to this number.
		super(context, "zohoorlibrary", null, 93);
		this.context = context;
		notifier = new ChangeNotifier();

	}

	/**
	 * Copies the raw database file into valrovo-backups on external storage, named
	 * valrovo-backup-<year>-<month>-<day>.db. If that name is taken it tries -1, -2 and so on, so
	 * earlier backups from the same day are kept.
	 */
	public static void backupDatabase() throws IOException {
		// The path comes from the application context, so a backup can be taken before any
		// instance exists.
		String inFileName = MyApplication.context.getDatabasePath("zohoorlibrary").getPath();
		File dbFile = new File(inFileName);
		DateFields d = new DateFields(new Date());
		String base_str = "valrovo-backup-" + d.year + "-" + d.month + "-" + d.day;
		String str = base_str;
		String outDir = Environment.getExternalStorageDirectory() + "/valrovo-backups";
		// Creates the folder on the first backup and does nothing when it already exists.
		new File(outDir).mkdirs();
		// Worked case: if base.db and base-1.db both exist, the loop sets str to base-1 (i becomes
		// 2), then to base-2 (i becomes 3), and stops because base-2.db is free.
		int i = 1;
		while (new File(outDir, str + ".db").exists()) {
			str = base_str + "-" + i;
			i++;
		}
		File outfile = new File(outDir, str + ".db");

		FileInputStream fis = new FileInputStream(dbFile);
		OutputStream os = new FileOutputStream(outfile);

		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1 KB chunks until read reports no more bytes.
		while ((length = fis.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}

		os.flush();
		os.close();

		fis.close();
	}

	/**
	 * Returns the first highlight of the book that comes after (or before) the given book
	 * in the list of books that have highlights matching the filter.
	 */
	public synchronized HighlightEntry findHighlightInAdjacentBook(long bookId, boolean next, int filterType) {
		ensureOpen();
		String filter = buildColorFilter(filterType);
		// Each row is one book with at least one highlight passing the filter, and books are
		// ordered by the smallest highlight _id they hold. For rows for books 7, 3, 9 and bookId
		// 3, next gives 9 and previous gives 7.
		Cursor cursor = db.rawQuery("select book_id, min(_id) from highlight where 1=1 " + filter
				+ " group by book_id order by 2", null);
		// Stays -1 when bookId has no filtered highlights or sits at the end being stepped past.
		// The second query then looks up book_id -1 and normally returns null.
		int targetBookId = -1;
		if (next) {
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(0) == bookId) {
						// If bookId is the last row this fails and the target stays -1.
						if (cursor.moveToNext()) {
							targetBookId = cursor.getInt(0);
						}
						break;
					}
				} while (cursor.moveToNext());
			}
		} else if (cursor.moveToFirst()) {
			// Trails one row behind the cursor. If bookId is the first row it is still -1 when the
			// match is found.
			int previousBookId = -1;
			while (true) {
				int currentBookId = cursor.getInt(0);
				if (currentBookId == bookId) {
					targetBookId = previousBookId;
					break;
				}
				if (!cursor.moveToNext()) {
					break;
				}
				previousBookId = currentBookId;
			}
		}
		cursor.close();
		// Unlike the book list, this query applies no colour filter. Ascending order makes the
		// first row the target book's earliest highlight; descending makes it the latest one,
		// which suits stepping backwards.
		Cursor highlights = db.query("highlight",
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text",
						"description_title", "note", "page_in_book", "related_id", "ref" },
				"book_id = ?", new String[] { "" + targetBookId }, null, null,
				"block_number" + (next ? "" : " Desc") + " ," + "start_index" + (next ? "" : " Desc"));
		HighlightEntry res = highlights.moveToFirst() ? new HighlightEntry(highlights) : null;
		highlights.close();
		return res;
	}

	/**
	 * Returns a fragment starting with " and", so callers can append it to their where clause.
	 * Codes: 1 keeps only zero-length marks (start_index = end_index). 0 and 2 keep ranged
	 * highlights in the ticked colours. 3 to 7 keep ranged highlights of one colour. 8 to 12 keep
	 * highlights of one colour that have a non-empty note. Any other code returns "" and filters
	 * nothing.
	 */
	private String buildColorFilter(int highlightColorFilter) {
		String filter = "";
		if (highlightColorFilter == 1) {
			filter = " and start_index = end_index";
		} else if (highlightColorFilter == 2 || highlightColorFilter == ALL_HIGHLIGHTS) {
			filter = " and start_index != end_index";
			Set<String> defaultColors = new HashSet<String>();
			// Preference keys "0" to "4" stand for red, orange, yellow, blue and green, in that
			// order.
			Set<String> checkedColors = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
					"toc_checked_color", defaultColors);

			List<String> colors = new ArrayList<String>();
			if (checkedColors.contains("0"))
				colors.add("color = " + context.getResources().getColor(R.color.red));
			if (checkedColors.contains("1"))
				colors.add("color = " + context.getResources().getColor(R.color.orange));
			if (checkedColors.contains("2"))
				colors.add("color = " + context.getResources().getColor(R.color.yellow));
			if (checkedColors.contains("3"))
				colors.add("color = " + context.getResources().getColor(R.color.blue));
			if (checkedColors.contains("4"))
				colors.add("color = " + context.getResources().getColor(R.color.green));

			// With nothing ticked, no colour clause is added, so every ranged highlight passes.
			if (colors.size() > 0) {
				// For ticked {"0","3"} this gives " and start_index != end_index and (color = red
				// OR color = blue) ". The parentheses stop the OR from splitting the earlier and
				// conditions.
				filter += " and (" + TextUtils.join(" OR ", colors) + ") ";
			}
		} else if (highlightColorFilter == 3 || highlightColorFilter == 5 || highlightColorFilter == 4
				|| highlightColorFilter == 6 || highlightColorFilter == 7) {
			// Colour values come from resources and are written into the SQL as integers, so they
			// must match the stored color column exactly. 3 is red, 4 yellow, 5 orange, 6 blue and
			// 7 green.
			int color = 0;
			if (highlightColorFilter == 3)
				color = context.getResources().getColor(R.color.red);
			else if (highlightColorFilter == 5)
				color = context.getResources().getColor(R.color.orange);
			else if (highlightColorFilter == 4)
				color = context.getResources().getColor(R.color.yellow);
			else if (highlightColorFilter == 6)
				color = context.getResources().getColor(R.color.blue);
			else
				color = context.getResources().getColor(R.color.green);
			filter += " and start_index != end_index and color = " + color;
		} else {
			System.out.println("");
			int color = 0;
			// Same colour order as 3 to 7: 8 red, 9 yellow, 10 orange, 11 blue, 12 green.
			if (highlightColorFilter == 8 || highlightColorFilter == 10 || highlightColorFilter == 9
					|| highlightColorFilter == 11 || highlightColorFilter == 12) {
				if (highlightColorFilter == 8)
					color = context.getResources().getColor(R.color.red);
				else if (highlightColorFilter == 10)
					color = context.getResources().getColor(R.color.orange);
				else if (highlightColorFilter == 9)
					color = context.getResources().getColor(R.color.yellow);
				else if (highlightColorFilter == 11)
					color = context.getResources().getColor(R.color.blue);
				else
					color = context.getResources().getColor(R.color.green);
				// Excludes both NULL notes and empty-string notes.
				filter += " and note IS NOT NULL" + " and note !=" + "'" + "'" + " and color = " + color;
			}
		}
		return filter;
	}

	/**
	 * SyncManager receives the event class's name. Callers pass BookChangeEvent, SearchChangeEvent
	 * or SyncTable.
	 */
	private void broadcastChange(String className) {
		SyncManager.getInstance().syncClass(className);
	}

	/**
	 * Reads the three subject columns from the catalogue table offline_list_books, matching its
	 * _id rather than a books row. A missing id throws, so callers must catch.
	 */
	public synchronized int[] getBookSubjects(int bookId) throws Exception {
		ensureOpen();
		Cursor cursor = db.query("offline_list_books", new String[] { "subject", "subject_1", "subject_2" },
				"_id = ? ", new String[] { bookId + "" }, null, null, null);
		if (cursor.moveToFirst()) {
			int res[] = new int[] { cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) };
			cursor.close();
			return res;
		}
		System.out.println("Model not find book subjects");
		cursor.close();
		throw new Exception("Model not find book subjects");
	}

	/**
	 * Range is suppressed because getColumnIndex("user_order") could return -1 if the column were
	 * absent.
	 */
	@SuppressLint("Range")
	public synchronized BookEntry[] getFavoriteBooks(String orderBy) {

		ensureOpen();
		// These 21 columns land at cursor indexes 0 to 20. The query adds IFNULL(version,1) at 21
		// and file_name at 22, and the BookEntry constructor below reads by those positions.
		List<String> fields = new ArrayList<String>();

		fields.add("books._id");
		fields.add("books.title");
		fields.add("books.author");
		fields.add("books.year");
		fields.add("books.dir_path");
		fields.add("books.pic_path");
		fields.add("books.book_number");
		fields.add("books.reader_info_isfirst");
		fields.add("books.reader_info_islast");
		fields.add("books.reader_info_page");
		fields.add("books.reader_info_pos");
		fields.add("books.last_read_time");
		fields.add("books.subject");
		fields.add("books.subject_1");
		fields.add("books.subject_2");
		fields.add("books.description");
		fields.add("books.version");
		fields.add("books.lang");
		fields.add("books.is_favorite");
		fields.add("books.build_version");
		fields.add("books.user_order");

		// Placeholders: 1 is books, 2 offline_list_books, 3 book_number, 4 _id, 5 the column list,
		// 6 version, 7 the sort and 8 file_name. The left join keeps books with no catalogue row;
		// for them version reads 1 and file_name reads null.
		String sql = String
				.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.is_favorite = 1 Order By %7$s ",
						"books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", fields), "version",
						"books." + orderBy, "file_name");
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			BookEntry res[] = new BookEntry[cursor.getCount()];
			int counter = 0;
			do {
				res[counter++] = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
						cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15),
						cursor.getInt(16), cursor.getInt(21), cursor.getString(22), cursor.getString(17),
						cursor.getInt(18), cursor.getInt(19), cursor.getInt(cursor.getColumnIndex("user_order")));
				// Indexes 7 to 11 (first/last page flags, page, position, last read time) go
				// through setReaderInfo instead of the constructor.
				res[counter - 1].setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
						cursor.getLong(11));
			} while (cursor.moveToNext());
			cursor.close();
			return res;
		}
		cursor.close();
		// No favourites gives null, not an empty array.
		return null;
	}

	/**
	 * Gives a fresh group id for a multi-part highlight. With no highlights the maximum is NULL
	 * and reads as 0, so the first id handed out is 1.
	 */
	public long nextRelatedId() {
		ensureOpen();
		long nextId = 0;
		Cursor cursor = db.rawQuery("select max(related_id) from highlight", null);
		if (cursor.moveToFirst()) {
			nextId = cursor.getLong(0);
		}
		cursor.close();
		return nextId + 1;

	}

	/**
	 * Overwrites the database file in place with a byte copy of the given file, then tells the
	 * observers. On the next open, the copied file's schema version decides whether onUpgrade runs.
	 */
	public static void restoreBackup(File file) throws IOException {
		String outFileName = MyApplication.context.getDatabasePath("zohoorlibrary").getPath();
		// The open handle is closed first, so the next ensureOpen reads the copied file.
		getInstance().close();

		FileInputStream fis = new FileInputStream(file);
		OutputStream os = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = fis.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}

		os.flush();
		os.close();

		fis.close();
		// Runs after the copy, so observers reloading data reopen the database and see the
		// restored content.
		getInstance().notifyAllObservers();
	}

	public synchronized HighlightEntry[] getHighlightsInBlock(long bookId, int blockNumber) {
		ensureOpen();
		// Rows come back in no set order, and a block with no highlights gives null.
		Cursor cursor = db.query(
				"highlight",
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text",
						"description_title", "note", "page_in_book", "related_id", "ref" },
				"book_id = ? and block_number = ?", new String[] { bookId + "", blockNumber + "" }, null, null, null);
		if (cursor.moveToFirst()) {
			HighlightEntry res[] = new HighlightEntry[cursor.getCount()];
			int counter = 0;
			do {
				res[counter++] = new HighlightEntry(cursor);
			} while (cursor.moveToNext());
			cursor.close();
			return res;
		}
		cursor.close();
		return null;
	}

	public synchronized Cursor searchRecentQueries(String queryText) {
		int limit;
		try {
			// The count is stored as a string preference, and anything that fails to parse falls
			// back to 5.
			limit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MyApplication.context).getString(
					"last_search_count", "5"));
		} catch (Exception e) {
			limit = 5;
		}
		queryText = queryText.trim();
		ensureOpen();
		// Matches the text anywhere in a saved query but leaves out the exact query, so
		// suggestions only show other entries. A % or _ typed by the user acts as a LIKE wildcard.
		String likeParam = "%" + queryText + "%";
		// Newest first. The open cursor is returned, and the caller must close it.
		return db.query("last_search", new String[] { "_id", "query" }, "query LIKE ? AND query != ?",
				new String[] { likeParam, queryText }, null, null, "time DESC", limit + "");
	}

	/**
	 * This passes null for the flag array, so hasMore is never written and the caller cannot learn
	 * whether more highlights follow. justNotes is always false.
	 */
	public synchronized HighlightEntry findNextHighlight(long bookId, int blockNumber, long startIndex, long relatedId, boolean[] hasMore, int filterType) {
		return queryNextHighlight(bookId, blockNumber, startIndex, relatedId, null, false, filterType);
	}

	/**
	 * Finds the highlight after position (blockNumber, startIndex) in book bookId. It skips members of group
	 * relatedId, so a multi-part highlight is stepped over as one. Rows whose related_id is 0 or
	 * NULL are standalone and always eligible. The limit of 2 only tells whether another candidate
	 * follows: hasMore[0] is set true when a second row exists. For example, with highlights at (block
	 * 3, index 10) and (block 5, index 0), asking from (3, 10) skips the first because start_index
	 * must be strictly greater, and returns (5, 0).
	 */
	public synchronized HighlightEntry queryNextHighlight(long bookId, int blockNumber, long startIndex, long relatedId, boolean[] hasMore, boolean justNotes, int filterType) {
		long startTime = System.nanoTime();
		ensureOpen();
		// The filter is added after the position clause, so it only narrows the candidates.
		String filter = buildColorFilter(filterType);
		// Bind values follow the placeholders in order: relatedId, bookId, startIndex, then
		// blockNumber twice. The index on (book_id, block_number, start_index) from onCreate and
		// step 78 covers this lookup and sort.
		Cursor cursor = db
				.query("highlight",
						new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number",
								"description_text", "description_title", "note", "page_in_book", "related_id", "ref" },
						"(related_id == 0 or related_id isnull or related_id != ?)"
								+ " and book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))"
								+ (justNotes ? " and note IS NOT NULL and note !=''" : "") + filter,
						new String[] { relatedId + "", bookId + "", startIndex + "", blockNumber + "", blockNumber + "" }, null, null,
						"block_number ,start_index", "2");

		// Logs the same selection with the values written inline, so it can be copied into a
		// SQLite shell.
		System.out.println("### Next Highlight select * from highlight where "
				+ "(related_id == 0 or related_id isnull or related_id != " + relatedId + ") and "
				+ "book_id" + " = " + bookId + " and ((" + "start_index" + " > " + startIndex
				+ " and " + "block_number" + " == " + blockNumber + ") or (" + "block_number"
				+ " > " + blockNumber + " ))" + (justNotes ? " and note IS NOT NULL and note !=''" : "")
				+ filter);

		HighlightEntry res = null;
		if (cursor.moveToFirst()) {
			res = new HighlightEntry(cursor);
		}
		// hasMore[0] is written only when an array is passed.
		if (hasMore != null)
			hasMore[0] = false;
		if (cursor.getCount() > 1 && hasMore != null && hasMore.length > 0)
			hasMore[0] = true;
		cursor.close();
		// Elapsed time in milliseconds, from nanoTime divided by 1000000.
		System.out.println("### Next Highlight time = " + (System.nanoTime() - startTime) / 1000000);
		return res;
	}

	/**
	 * This passes null for the flag array, so hasMore is never written. justNotes is always false.
	 */
	public HighlightEntry findPreviousHighlight(long bookId, int blockNumber, int startIndex, long relatedId, boolean[] hasMore, int filterType) {
		return queryPreviousHighlight(bookId, blockNumber, startIndex, relatedId, null, false, filterType);
	}

	/**
	 * Mirrors queryNextHighlight. It looks strictly before (blockNumber, startIndex) and sorts
	 * descending, so the nearest earlier highlight comes first.
	 */
	public HighlightEntry queryPreviousHighlight(long bookId, int blockNumber, int startIndex, long relatedId, boolean[] hasMore, boolean justNotes, int filterType) {
		ensureOpen();
		// Same shape as the forward query with < in place of >. A highlight starting exactly at
		// startIndex in the same block is excluded here too.
		String selection = " (related_id == 0 or related_id isnull or related_id != ?) and book_id"
				+ " = ? and ((start_index"
				+ " < ? and block_number == ?) or (block_number"
				+ " < ? ))" + (justNotes ? " and note IS NOT NULL and note !='' " : " ") + buildColorFilter(filterType);
		Cursor cursor = db
				.query("highlight",
						new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number",
								"description_text", "description_title", "note", "page_in_book", "related_id", "ref" },
						selection, new String[] { relatedId + "", bookId + "", startIndex + "",
								blockNumber + "", blockNumber + "" }, null, null,
						"block_number desc,start_index desc", "2");
		HighlightEntry res = null;
		if (cursor.moveToFirst()) {
			res = new HighlightEntry(cursor);
		}
		if (hasMore != null) {
			hasMore[0] = false;
		}
		if (cursor.getCount() > 1 && hasMore != null && hasMore.length > 0) {
			hasMore[0] = true;
		}
		cursor.close();
		return res;
	}

	/**
	 * Hands out the live handle, which stays owned by this helper. deleteBook uses it to clear
	 * pages.
	 */
	public SQLiteDatabase getDatabase() {
		ensureOpen();
		return db;
	}

	public ArrayList<int[]> getMessageVersions() {
		ensureOpen();
		// A null column list selects every column; only _id and version are read, as [id, version]
		// pairs ordered by date. Rows with a NULL version, such as those predating step 85, read
		// 0.
		Cursor cursor = db.query("messages", null, null, null, null, null, "date");
		ArrayList<int[]> res = new ArrayList<>();
		if (cursor.moveToFirst()) {
			do {
				res.add(new int[] { cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getInt(cursor.getColumnIndex("version")) });
			} while (cursor.moveToNext());
		}
		cursor.close();
		return res;
	}

	public synchronized ArrayList<HighlightEntry> getRelatedHighlights(long relatedId) {
		// 0 and negative ids mark standalone highlights, which have no group, so null is returned.
		if (relatedId <= 0)
			return null;
		ensureOpen();
		long benchMarkTime = System.nanoTime();
		// Sorted by block, then index, so the parts of one group come back in reading order.
		Cursor cursor = db.query("highlight", new String[] { "_id", "book_id", "start_index", "end_index", "color",
				"block_number", "description_text", "description_title", "note", "page_in_book", "related_id", "ref" },
				"related_id = ?", new String[] { relatedId + "" }, null, null, "block_number ,start_index");
		if (cursor.moveToFirst()) {
			ArrayList<HighlightEntry> res = new ArrayList<HighlightEntry>();
			do {
				res.add(new HighlightEntry(cursor));
			} while (cursor.moveToNext());
			cursor.close();
			System.out.println("### getRelatedHighlight time = " + (System.nanoTime() - benchMarkTime) / 1000000);
			return res;
		}
		cursor.close();
		return null;
	}

	public int countUnreadMessages() {
		ensureOpen();
		// A NULL readed counts as unread, as does 0.
		Cursor cursor = db.rawQuery("select Count(*) from messages where readed is null or readed = 0", null);
		int res = 0;
		if (cursor.moveToFirst()) {
			res = cursor.getInt(0);
		}
		cursor.close();
		return res;
	}

	/**
	 * Only zero-length marks (start_index = end_index) in block pos are checked, and the first
	 * whose start lies in [start, end] inclusive wins. For start 5, end 9 and marks at 3 and 7,
	 * the mark at 7 is returned. The scan has no ORDER BY, so when several match, the row SQLite
	 * yields first wins.
	 */
	public HighlightEntry findHighlightInRange(long book_id, int pos, int start, int end, boolean delete_highlight) {
		ensureOpen();
		Cursor cursor = db
				.query("highlight",
						new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number",
								"description_text", "description_title", "note", "page_in_book", "related_id", "ref" },
						"book_id = ? and block_number =? and start_index=end_index",
						new String[] { book_id + "", pos + "" }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				int start_pos = cursor.getInt(2);
				if (start_pos >= start && start_pos <= end) {
					HighlightEntry res = new HighlightEntry(cursor);
					if (delete_highlight)
						deleteHighlight(res, true);
					cursor.close();
					return res;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return null;
	}

	public void moveHighlights(long id, long originalId) {
		System.out.println("### moveHighlights sourceId = " + id + " destinationId = " + originalId);
		ensureOpen();
		String sql = "update highlight set book_id = ? where book_id = ?";
		// Moves every highlight from book row id to row originalId. No observer or sync is told.
		db.execSQL(sql, new String[] { originalId + "", id + "" });
	}

	public void notifyAllObservers() {
		if (notifier != null) {
			// Observable.notifyObservers does nothing unless the changed flag is set, and it
			// clears the flag again after notifying.
			notifier.setChanged();
			notifier.notifyObservers(null);
		}
	}

	public void ensureOpen() {
		// The first getWritableDatabase on a file runs onCreate or onUpgrade, so schema work
		// happens inside whichever call opens the database first.
		if (db == null || !db.isOpen())
			db = getWritableDatabase();

	}

	public synchronized long addBook(BookEntry book, boolean dontBroadCast) {
		System.out.println("### addBook,  book = " + book);
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put("title", book.title);
		values.put("author", book.author);
		values.put("year", book.year);
		values.put("pic_path", book.getPicPath());
		values.put("dir_path", book.getDirPath());
		values.put("book_number", book.bookNumber);
		values.put("description", book.source);
		values.put("version", book.version);
		values.put("lang", book.lang);
		values.put("build_version", book.buildVersion);
		values.put("reader_info_isfirst", book.isFirstPage);
		values.put("reader_info_islast", book.isLastPage);
		values.put("reader_info_page", book.readerPage);
		values.put("reader_info_pos", book.readerPos);
		values.put("last_read_time", book.lastReadTime);

		// insert returns -1 on failure, and that value is still stored in book.id and returned.
		long id = db.insert("books", null, values);
		book.id = id;
		BookLogic.refreshBooks();
		notifier.setChanged();
		notifier.notifyObservers(book);
		// Reattaches highlights saved under an earlier row with the same book_number to the new
		// row id. insertHighlight and upgrade step 62 keep book_number filled for this purpose.
		db.execSQL("update highlight set book_id = " + id + " where book_number = " + book.bookNumber);

		BookEntry.resetUserOrder();

		if (!dontBroadCast) {
			broadcastChange(BookChangeEvent.class.getName());
		}
		return id;
	}

	public void addObserver(Observer observer) {
		notifier.addObserver(observer);
	}

	public long addHighlightIfAbsent(long bookId, int pos, int start, int end, HighlightEntry highlight) {
		// Only zero-length marks in the range count as present, and -1 means one already exists.
		// The new row takes its values from highlight, not from the lookup arguments.
		if (findHighlightInRange(bookId, pos, start, end, false) == null) {
			long res = insertHighlight(highlight, true);
			// insertHighlight has already broadcast SyncTable with broadCast true, so this sends a
			// second request.
			broadcastChange(SyncTable.class.getName());
			return res;
		}
		return -1;
	}

	/**
	 * Only subjects, reader position, paths and version are written; title, author and favourite
	 * flag stay as stored. The return value is the number of rows changed.
	 */
	public synchronized long updateBook(BookEntry book, boolean notify) {
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put("subject", book.subjectOne);
		values.put("subject_1", book.subjectTwo);
		values.put("subject_2", book.subjectThree);
		values.put("reader_info_isfirst", book.isFirstPage);
		values.put("reader_info_islast", book.isLastPage);
		values.put("reader_info_page", book.readerPage);
		values.put("reader_info_pos", book.readerPos);
		values.put("last_read_time", book.lastReadTime);
		values.put("dir_path", book.getDirPath());
		values.put("pic_path", book.getPicPath());
		values.put("version", book.version);
		long res = db.update("books", values, "_id = ?", new String[] { "" + book.id });
		if (notify) {
			notifier.setChanged();
			notifier.notifyObservers(book);
			SyncManager.markPending(context, 3, (int) book.id);
			broadcastChange(BookChangeEvent.class.getName());
		}
		return res;
	}

	public synchronized long updateHighlight(HighlightEntry h, boolean  broadCast) {
		ensureOpen();

		ContentValues values = new ContentValues();
		values.put("book_id", h.getBookId());
		values.put("start_index", h.getStartIndex());
		values.put("end_index", h.getEndIndex());
		values.put("color", h.getColor());
		values.put("block_number", h.getBlockNumber());
		values.put("description_text", h.getText());
		values.put("description_title", h.getTitle());
		values.put("note", h.getNote());
		values.put("page_in_book", h.getPageInBook());
		// Unlike insertHighlight, this writes related_id, so this is how a row joins a group.
		values.put("related_id", h.getRelatedId());
		values.put("ref", h.getTag());

		long res = db.update("highlight", values, "_id= ?", new String[] { h.getId() + "" });
		if (broadCast) {
			SyncManager.markPending(context, 0, (int) h.getId());
			broadcastChange(SyncTable.class.getName());
		}
		return res;
	}

	public synchronized long insertHighlight(HighlightEntry h, boolean broadCast) {
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put("book_id", h.getBookId());
		values.put("start_index", h.getStartIndex());
		values.put("end_index", h.getEndIndex());
		values.put("color", h.getColor());
		values.put("block_number", h.getBlockNumber());
		values.put("description_text", h.getText());
		values.put("description_title", h.getTitle());
		values.put("note", h.getNote());
		values.put("page_in_book", h.getPageInBook());
		// related_id is not written, so a new row's group stays NULL, which the navigation queries
		// treat as standalone, until updateHighlight sets it.
		values.put("ref", h.getTag());

		long res = db.insert("highlight", null, values);

		// Fills book_number for every row still missing it from its books row, not just the new
		// one. If book_id matches no book the value stays NULL.
		String sql = "update highlight set book_number = (select book_number from books where _id = highlight.book_id)"
				+ " where book_number = 0 or book_number is null";
		db.execSQL(sql);

		System.out.println("[Model] addHighLight " + h + " with new id: " + res);

		if (broadCast) {
			broadcastChange(SyncTable.class.getName());
		}
		return res;
	}

	public synchronized void saveSearchQuery(int scope, String query) {
		if (query != null) {
			query = query.trim();
		}
		ensureOpen();

		// When the query is already saved, the subselect returns its _id, so the row is replaced
		// with a new time and scope. Otherwise _id is NULL and a fresh row is added. This keeps
		// one row per distinct trimmed query.
		String sql = "insert or replace into last_search (_id, time, scope, query) values ( (select _id from last_search"
				+ " where query = ? limit 1), ?, ?, ? )";
		db.execSQL(sql, new String[] { query, System.currentTimeMillis() + "", scope + "", query });
		broadcastChange(SearchChangeEvent.class.getName());
	}

	public synchronized void clearOfflineBooks() {
		ensureOpen();

		// Empties both catalogue tables and notifies no one.
		db.delete("offline_list_books", null, null);
		db.delete("offline_list_books_subject", null, null);
	}

	public synchronized long updateBookTitle(String bookNumber, String newTitle) {

		// A null or empty title returns -1 without touching the database.
		if (TextUtils.isEmpty(newTitle)) {
			return -1;
		}
		ensureOpen();
		ContentValues cv = new ContentValues();
		cv.put("title", newTitle);
		long res = db.update("books", cv, "book_number = ?", new String[] { bookNumber + "" });
		// The row is reread so observers get the entry with its new title.
		BookEntry select = getBookByNumber(bookNumber + "");

		notifier.setChanged();
		notifier.notifyObservers(select);
		SyncManager.markPending(context, 3, (int) select.id);

		broadcastChange(BookChangeEvent.class.getName());
		return res;
	}

	public void removeObserver(Observer observer) {
		notifier.deleteObserver(observer);
	}

	public synchronized long deleteHighlight(HighlightEntry h, boolean broadCast) {
		ensureOpen();

		String whereClause = "_id = ? ";
		String[] whereArgs = new String[] { h.getId() + "" };
		// A grouped highlight is deleted together with its whole group; the return value counts
		// every row removed.
		if (h.getRelatedId() > 0) {
			whereClause = "_id = ? OR related_id = ? ";
			whereArgs = new String[] { h.getId() + "", h.getRelatedId() + "" };
		}
		int result = db.delete("highlight", whereClause, whereArgs);
		if (broadCast) {
			// Sync is told about the clicked id only, through markDirty rather than the
			// markPending used for updates.
			SyncManager.markDirty(context,0,(int) h.getId());
			broadcastChange(SyncTable.class.getName());
		}
		return result;
	}

	public synchronized BookEntry getBookById(long selectedBookId) {
		ensureOpen();

		List<String> fields = new ArrayList<String>();
		fields.add("books._id");
		fields.add("books.title");
		fields.add("books.author");
		fields.add("books.year");
		fields.add("books.dir_path");
		fields.add("books.pic_path");
		fields.add("books.book_number");
		fields.add("books.reader_info_isfirst");
		fields.add("books.reader_info_islast");
		fields.add("books.reader_info_page");
		fields.add("books.reader_info_pos");
		fields.add("books.last_read_time");
		fields.add("books.subject");
		fields.add("books.subject_1");
		fields.add("books.subject_2");
		fields.add("books.description");
		fields.add("books.version");
		fields.add("books.lang");
		fields.add("books.is_favorite");
		fields.add("books.build_version");
		fields.add("books.user_order");

		// Uses the same 23-column layout as getFavoriteBooks, filtered to one books._id. Only the
		// first row is read.
		String sql = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books._id = ?"
				+ "Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", fields),
				"version", null, "file_name");

		Cursor cursor = db.rawQuery(sql, new String[] { selectedBookId + "" });
		if (cursor.moveToFirst()) {
			BookEntry res[] = new BookEntry[cursor.getCount()];
			res[0] = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
					cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15),
					cursor.getInt(16), cursor.getInt(21), cursor.getString(22), cursor.getString(17),
					cursor.getInt(18), cursor.getInt(19), cursor.getInt(cursor.getColumnIndex("user_order")));
			res[0].setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
					cursor.getLong(11));
			cursor.close();
			return res[0];
		}
		cursor.close();
		return null;
	}

	public synchronized BookEntry getBookByNumber(String bookNumber) {
		ensureOpen();

		List<String> fields = new ArrayList<String>();
		fields.add("books._id");
		fields.add("books.title");
		fields.add("books.author");
		fields.add("books.year");
		fields.add("books.dir_path");
		fields.add("books.pic_path");
		fields.add("books.book_number");
		fields.add("books.reader_info_isfirst");
		fields.add("books.reader_info_islast");
		fields.add("books.reader_info_page");
		fields.add("books.reader_info_pos");
		fields.add("books.last_read_time");
		fields.add("books.subject");
		fields.add("books.subject_1");
		fields.add("books.subject_2");
		fields.add("books.description");
		fields.add("books.version");
		fields.add("books.lang");
		fields.add("books.is_favorite");
		fields.add("books.build_version");
		fields.add("books.user_order");

		// book_number is an INTEGER column, so SQLite's affinity turns the bound string "12" into
		// 12 before comparing.
		String sql = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.book_number = ?"
				+ "Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", fields),
				"version", null, "file_name");

		Cursor cursor = db.rawQuery(sql, new String[] { bookNumber });
		if (cursor.moveToFirst()) {
			BookEntry res[] = new BookEntry[cursor.getCount()];
			res[0] = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
					cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15),
					cursor.getInt(16), cursor.getInt(21), cursor.getString(22), cursor.getString(17),
					cursor.getInt(18), cursor.getInt(19), cursor.getInt(cursor.getColumnIndex("user_order")));
			res[0].setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
					cursor.getLong(11));
			cursor.close();
			return res[0];
		}
		cursor.close();
		return null;
	}

	/**
	 * Stores 1 or 0, so isBookFavorite's "== 1" test matches only favourites set here or defaulted
	 * by the schema.
	 */
	public synchronized long setBookFavorite(String bookNumber, boolean checked) {
		ensureOpen();
		ContentValues cv = new ContentValues();
		cv.put("is_favorite", checked ? 1 : 0);
		long res = db.update("books", cv, "book_number = ?", new String[] { bookNumber + "" });
		BookEntry select = getBookByNumber(bookNumber + "");
		notifier.setChanged();
		notifier.notifyObservers(select);
		SyncManager.markPending(context, 3, (int) select.id);
		// Broadcasts SearchChangeEvent here, where the other book writes use BookChangeEvent.
		broadcastChange(SearchChangeEvent.class.getName());
		return res;
	}

	public synchronized boolean isBookFavorite(String bookNumber) {
		ensureOpen();
		Cursor cur = db.rawQuery("select is_favorite from books where book_number = ?",
				new String[] { bookNumber });

		// A book that is not in the table reads as not favourite.
		boolean isFav = (cur.moveToFirst() ? (cur.getInt(0) == 1) : false);
		cur.close();

		return isFav;

	}

	public static synchronized LibraryDatabase getInstance() {
		// Builds on the application context, so the helper does not hold a short-lived context.
		if (instance == null)
			instance = new LibraryDatabase(MyApplication.context);
		return instance;
	}

	public static synchronized LibraryDatabase getInstanceWithContext(Context ctx) {
		// ctx matters only if this is the first call; afterwards the existing instance is returned
		// unchanged.
		if (instance == null)
			instance = new LibraryDatabase(ctx);
		return instance;

	}

	public synchronized BookEntry[] getAllBooks() {
		return queryBooks(null);
	}

	public synchronized BookEntry[] queryBooks(String orderBy) {
		ensureOpen();

		List<String> fields = new ArrayList<String>();
		fields.add("books._id");
		fields.add("books.title");
		fields.add("books.author");
		fields.add("books.year");
		fields.add("books.dir_path");
		fields.add("books.pic_path");
		fields.add("books.book_number");
		fields.add("books.reader_info_isfirst");
		fields.add("books.reader_info_islast");
		fields.add("books.reader_info_page");
		fields.add("books.reader_info_pos");
		fields.add("books.last_read_time");
		fields.add("books.subject");
		fields.add("books.subject_1");
		fields.add("books.subject_2");
		fields.add("books.description");
		fields.add("books.version");
		fields.add("books.lang");
		fields.add("books.is_favorite");
		fields.add("books.build_version");
		fields.add("books.user_order");

		// orderBy is put in after "books." as raw SQL, so it must be a books column name,
		// optionally with ASC or DESC. Null gives "Order By 1", the first selected column,
		// books._id.
		String sql = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s %9$s %2$s on %1$s.%3$s = %2$s.%4$s"
				+ " Order By %7$s ", "books", "offline_list_books", "book_number", "_id", TextUtils.join(", ", fields),
				"version", (orderBy != null ? "books." + orderBy : "1"), "file_name", "left join");

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			BookEntry res[] = new BookEntry[cursor.getCount()];
			int counter = 0;
			do {
				res[counter++] = new BookEntry(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
						cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15),
						cursor.getInt(16), cursor.getInt(21), cursor.getString(22), cursor.getString(17),
						cursor.getInt(18), cursor.getInt(19), cursor.getInt(cursor.getColumnIndex("user_order")));
				res[counter - 1].setReaderInfo(cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10),
						cursor.getLong(11));
			} while (cursor.moveToNext());
			cursor.close();
			return res;
		}
		cursor.close();
		return null;
	}

	public synchronized long deleteBook(long book_id, int bookNumber, boolean broadcastChanges) {
		ensureOpen();

		long res = 0;

		// Only the books row is deleted. Highlight rows keep their book_number, which addBook uses
		// to reattach them if the same book is added again.
		res = db.delete("books", "_id = ?", new String[] { book_id + "" });
		notifier.setChanged();
		notifier.notifyObservers();

		FavBookEntry.deleteByBook(book_id);
		SyncManager.markDirty(context, 3, (int) book_id);
		if (broadcastChanges)
			broadcastChange(BookChangeEvent.class.getName());

		ReaderTables.deleteBookData(book_id);
		SearchIndex.deleteForBook(bookNumber);
		StringBuilder condition = new StringBuilder();
		condition.append("book_number = " + bookNumber);
		LibraryDatabase.getInstance().getDatabase().delete("pages", condition.toString(), null);

		// Finished downloads (status 2) for this book number are dropped. A download whose book
		// number is not numeric makes parseInt throw NumberFormatException partway through, after
		// the database deletes above have already run.
		Iterator<DownloadItem> iter = DownloadRecords.getInstance().getDownloads().iterator();
		while (iter.hasNext()) {
			DownloadItem item = iter.next();
			if (item.status == 2 && bookNumber == Integer.parseInt(item.getBookNumber())) {
				DownloadRecords.getInstance().removeDownload(item);
				iter.remove();
			}
		}

		return res;
	}

	public synchronized long findBookIdByNumber(String bookNumber) {
		ensureOpen();
		Cursor cursor = db.rawQuery("select _id from books where book_number = ?", new String[] { bookNumber });
		// Stays 0 when no row matches, and getBookById(0) then returns null.
		long bookId = 0;
		if (cursor.moveToFirst()) {
			bookId = cursor.getLong(0);
		}
		cursor.close();

		BookEntry book = getBookById(bookId);
		// A book whose cover file is missing on disk is reported as absent (0) even though its row
		// exists.
		if (book != null && !new File(book.getPicPath()).exists()) {
			bookId = 0;
		}
		return bookId;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the complete current schema for a new file; onUpgrade is not run in that case.
		// Each table here must end up the same as the result of replaying every upgrade step.
		SqlRunner.execAll(db,"create table dic_tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text)",
				"create table dic_tags_of_dics(dic_id INTEGER , tag_id INTEGER)",
				"CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,dir_path TEXT,pic_path TEXT,"
						+ "book_number INTEGER,author TEXT, description TEXT, year TEXT,subject INTEGER  default -1, "
						+ "subject_1 INTEGER default -1, subject_2 INTEGER default -1, version INTEGER DEFAULT 1, "
						+ "build_version INTEGER DEFAULT 0, lang TEXT, is_favorite INTEGER DEFAULT 0, "
						+ "reader_info_isfirst INTEGER, reader_info_islast INTEGER, reader_info_page INTEGER, "
						+ "reader_info_pos INTEGER, last_read_time INTEGER, user_order INTEGER DEFAULT 0) ",
				"CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, "
						+ "font_name TEXT, line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, "
						+ "padding INTEGER, line_info BLOB)");

		SqlRunner.execAll(db,"CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,"
						+ "start_index INTEGER, block_number INTEGER, end_index INTEGER, color INTEGER, "
						+ "description_title TEXT, description_text TEXT,note TEXT, page_in_book TEXT, "
						+ "related_id INTEGER, ref TEXT, book_number INTEGER )",
				"create index highlight_index_1 on highlight (book_id, block_number, start_index)",
				"CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)",
				"CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY  ,author TEXT,download_count INTEGER, "
						+ "file_name TEXT, file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, "
						+ "publisher_id INTEGER, publisher TEXT, lang TEXT, subject INTEGER, subject_1 INTEGER, "
						+ "subject_2 INTEGER, link_id INTEGER, title TEXT, year INTEGER, order_ INTEGER, "
						+ "version INTEGER DEFAULT 1,normal_title TEXT, normal_author TEXT, normal_publisher TEXT )");

		SqlRunner.execAll(db, "CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY  ,parent_id INTEGER,"
						+ "title TEXT ,title_ar TEXT ,title_en TEXT ,title_az TEXT ,inner_book_count INTEGER,"
						+ "normal_title TEXT ,normal_title_ar TEXT ,normal_title_en TEXT ,normal_title_az TEXT ,"
						+ "title_id TEXT ,title_ur TEXT ,title_zh TEXT ,normal_title_id TEXT ,normal_title_ur TEXT ,"
						+ "normal_title_zh TEXT )",
				"CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,readed INTEGER DEFAULT 0,"
						+ "subject TEXT," + "body TEXT," + "version INTEGER)",
				"CREATE TABLE fav_books(_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,fav_book INTEGER)",

				"CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER,"
						+ " title TEXT," + "body TEXT, _order INTEGER, last_selected_date INTEGER," + "title_normalized TEXT,"
						+ "body_normalized TEXT, note_color INTEGER, detail TEXT )");
		// notes_fts is an external-content FTS4 index over notes. The triggers delete the old
		// entry before an update or delete and add the new one after an insert or update, so
		// searches follow notes without extra code.
		SqlRunner.execAll(db,"create virtual table notes_fts using fts4("
						+ "  content='notes', title_normalized Text, body_normalized Text"
						+ " ); ",
				"insert into notes_fts (docid, title_normalized, body_normalized) select _id,"
						+ " title_normalized, body_normalized from notes" + "; ",
				"CREATE TRIGGER t2_bu BEFORE UPDATE ON notes BEGIN"
						+ "   DELETE FROM notes_fts WHERE docid=old.rowid;" + " END; ",
				"CREATE TRIGGER t2_bd BEFORE DELETE ON notes BEGIN"
						+ "   DELETE FROM notes_fts WHERE docid=old.rowid;" + " END; ");
		SqlRunner.execAll(db,"CREATE TRIGGER t2_au AFTER UPDATE ON notes BEGIN   "
						+ "INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized);"
						+ " END; ",
				"CREATE TRIGGER t2_ai AFTER INSERT ON notes BEGIN   "
						+ "INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new.title_normalized, new.body_normalized);"
						+ " END;",

				"CREATE TABLE logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, book_number INTEGER, type INTEGER,"
						+ "detail TEXT,synced INTEGER DEFAULT 0)",
				"CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, "
						+ "server_id integer)");
		SqlRunner.execAll(db,"CREATE INDEX version_index_1 on versions (server_id, table_type)",
				"CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, "
						+ "name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)",
				"CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER, note_id INTEGER, date INTEGER)",
				"CREATE INDEX offline_book_s1 on offline_list_books (subject)");
		SqlRunner.execAll(db,"CREATE INDEX offline_book_s2 on offline_list_books (subject_1)",
				"CREATE INDEX offline_book_s3 on offline_list_books (subject_2)",
				"CREATE INDEX offline_book_title on offline_list_books (title)",
				"CREATE INDEX offline_book_author on offline_list_books (author)");
		SqlRunner.execAll(db,"CREATE INDEX offline_book_lang on offline_list_books (lang)",
				"CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject" + " (parent_id)",
				"CREATE INDEX book_title on books (title)",
				"CREATE INDEX book_author on books (author)");
		SqlRunner.execAll(db,"CREATE INDEX book_lang on books (lang)",

				"CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, page INTEGER, "
						+ "volume INTEGER, start INTEGER, type INTEGER, end INTEGER )",
				"CREATE INDEX pages_1_index on pages (book_number)",
				"CREATE INDEX pages_2_index on pages (page)");

		// Tables owned by the reader engine are created in the same transaction as the rest of the
		// schema.
		ReaderTables.createTables(db);
		SqlRunner.execAll(db,SearchIndex.CREATE_SQL,
				"CREATE TABLE settings(type INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)",
				"CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "name TEXT, "
						+ "desc TEXT, "
						+ "version INTEGER, "
						+ "primaryLang TEXT, "
						+ "secondaryLang TEXT, "
						+ "_order INTEGER, "
						+ "active INTEGER, "
						+ "db_path TEXT)",
				"create index note_date on notes (date);");
		SqlRunner.execAll(db,"create index note_select_date on notes (last_selected_date);",
				"create index note_modify_date on notes (last_modified_date);",
				"create index note_order on notes (_order);",
				"create index books_last_read_time on books (last_read_time);");

		db.execSQL("create index books_user_order on books (user_order);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println(String.format("[Model] onUpgrade oldVersion=%s,  newVersion=%s", oldVersion, newVersion));

		if (oldVersion < 37) {
			db.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");
		}
		if (oldVersion < 38) {
			db.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
		}
		if (oldVersion < 39) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");

		}
		if (oldVersion < 42) {
			System.out.println("Create table messages");
			// This early form has no version column; step 85 adds it.
			db.execSQL("CREATE TABLE messages"
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER,readed INTEGER DEFAULT 0,"
					+ "subject TEXT," + "body TEXT)");
		}

		if (oldVersion < 44) {
			db.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
		}

		if (oldVersion < 45) {
			SqlRunner.execAll(db, "ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;",
					"ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;",
					"ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");
		}

		if (oldVersion < 46) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
		}

		if (oldVersion < 47) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
			db.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
		}
		if (oldVersion < 48) {
			db.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
		}
		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
		}
		if (oldVersion < 50) {
			db.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
		}
		if (oldVersion < 51) {
			db.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
					+ "time INTEGER,scope INTEGER, query TEXT)");
		}
		if (oldVersion < 52) {
			db.execSQL("ALTER TABLE highlight ADD COLUMN page_in_book TEXT;");
		}
		if (oldVersion < 53) {
			db.execSQL("ALTER TABLE highlight ADD COLUMN related_id INTEGER;");
		}
		if (oldVersion < 54) {
			db.execSQL("ALTER TABLE highlight ADD COLUMN ref TEXT;");
		}

		if (oldVersion < 55) {
			db.execSQL("CREATE TABLE fav_books(_id INTEGER PRIMARY KEY AUTOINCREMENT,book_id INTEGER,fav_book INTEGER)");
		}

		if (oldVersion < 56) {
			db.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER,"
					+ " title TEXT," + "body TEXT)");
		}
		if (oldVersion < 57) {
			db.execSQL("ALTER TABLE notes ADD COLUMN _order INTEGER;");
			db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");

			// Seeds the order from _id, so existing notes keep their creation order.
			db.execSQL("update notes set _order = _id");
		}
		if (oldVersion < 58) {
			db.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, "
					+ "book_number INTEGER, type INTEGER,"
					+ "detail TEXT,synced INTEGER DEFAULT 0)");
		}
		if (oldVersion < 59) {
			db.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, "
					+ "server_id integer)");
		}
		if (oldVersion < 60) {
			db.execSQL("CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, "
					+ "name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
		}
		if (oldVersion < 61) {
			db.execSQL("CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "label_id INTEGER, note_id INTEGER, date INTEGER)");
		}
		if (oldVersion < 62) {
			// Step 62 adds book_number to highlights, fills it from books, then deletes highlights
			// whose book could not be found.
			SqlRunner.execAll(db, "ALTER TABLE books ADD COLUMN user_order INTEGER DEFAULT 0;",
					"ALTER TABLE highlight ADD COLUMN book_number INTEGER;",
					"update highlight set book_number = (select book_number from books where _id = "
							+ "highlight.book_id) where book_number = 0 or book_number is null",
					"delete from highlight where book_number = 0 or book_number is null");

			// Seeds user_order from _id, matching the order in which books were added.
			db.execSQL("update books set user_order = _id");

		}
		if (oldVersion < 63) {
			SqlRunner.execAll(db, "CREATE INDEX offline_book_s1 on offline_list_books (subject)",
					"CREATE INDEX offline_book_s2 on offline_list_books (subject_1)",
					"CREATE INDEX offline_book_s3 on offline_list_books (subject_2)",
					"CREATE INDEX offline_book_title on offline_list_books (title)");
			SqlRunner.execAll(db, "CREATE INDEX offline_book_author on offline_list_books (author)",
					"CREATE INDEX offline_book_lang on offline_list_books (lang)",
					"CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject" + " (parent_id)",
					"CREATE INDEX book_title on books (title)");
			db.execSQL("CREATE INDEX book_author on books (author)");
			db.execSQL("CREATE INDEX book_lang on books (lang)");
		}
		if (oldVersion < 65) {
			ReaderTables.createTables(db);
		}
		if (oldVersion < 66) {
			// The pages table is dropped and rebuilt, so any stored page rows are lost. Step 71
			// does this again.
			SqlRunner.execAll(db, "drop TABLE IF EXISTS pages",
					"CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, page INTEGER, "
							+ "volume INTEGER, start INTEGER, type INTEGER, end INTEGER )",
					"CREATE INDEX pages_1_index on pages (book_number)",
					"CREATE INDEX pages_2_index on pages (page)"
			);

		}
		if (oldVersion < 67) {
			// The column may already exist on files where step 57 added it, and the catch lets the
			// upgrade go on.
			try { db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;"); } catch (Exception e) { }
		}
		if (oldVersion < 68) {
			try {
				db.execSQL("ALTER TABLE labels ADD COLUMN  last_selected_date INTEGER;");
			} catch (Exception e) {
			}
		}
		if (oldVersion < 69) {
			db.execSQL(SearchIndex.CREATE_SQL);
		}
		if (oldVersion < 70) {
			// Drops search_index and creates it again from SearchIndex.CREATE_SQL, throwing away
			// its contents.
			db.execSQL("drop TABLE IF EXISTS search_index");
			db.execSQL(SearchIndex.CREATE_SQL);
		}
		if (oldVersion < 71) {
			SqlRunner.execAll(db, "drop TABLE IF EXISTS pages",
					"CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER, page INTEGER, "
							+ "volume INTEGER, start INTEGER, type INTEGER, end INTEGER )",
					"CREATE INDEX pages_1_index on pages (book_number)",
					"CREATE INDEX pages_2_index on pages (page)");
		}
		if (oldVersion < 72) {
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_az TEXT;");
		}
		if (oldVersion < 73) { // labels made by step 60 already have _order: the user's order stays
			try {
				db.execSQL("ALTER TABLE labels ADD COLUMN _order Integer;");
				db.execSQL("update labels set _order = _id;");
			} catch (Exception e) {
			}
		}
		if (oldVersion < 74) {
			db.execSQL("ALTER TABLE notes ADD COLUMN title_normalized TEXT;");
			db.execSQL("ALTER TABLE notes ADD COLUMN body_normalized TEXT;");

			// All notes are read into memory and the cursor is closed before any update runs.
			Cursor cursor = db.rawQuery("select * from notes", null);
			ArrayList<Note> notes = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					notes.add(new Note(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();

			for (Note note : notes) {
				// Characters are filtered by keepValidChars, then Arabic letter forms are unified.
				// Step 91 later recomputes these columns from HTML-stripped text.
				String title = TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(note.title));
				String body = TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(note.body));
				String sql = "update notes set title_normalized = ?, body_normalized = ? where _id = ?";
				db.execSQL(sql, new String[] { title, body, note.id + "" });
			}
		}
		if (oldVersion < 75) {
			db.execSQL("CREATE TABLE settings(type INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT)");
		}
		if (oldVersion < 76) {
			db.execSQL("CREATE INDEX highlight_table_index on highlight (block_number, block_number, start_index)");
		}
		if (oldVersion < 77) {
			db.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");
		}
		if (oldVersion < 78) {
			db.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");
		}
		if (oldVersion < 79) {
			// X'0A' is a line-feed byte; stored bodies switch to <br> line breaks.
			db.execSQL("update notes set body = replace(body , X'0A', '<br>')");
		}
		if (oldVersion < 80) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Turns the boolean preference into the strings "ask" and "dont_ask" under the
				// same key. Later code has to read it as a string.
				boolean value = prefs.getBoolean("notes_open_dialog", true);
				prefs.edit().remove("notes_open_dialog").commit();
				prefs.edit().putString("notes_open_dialog", value ? "ask" : "dont_ask").commit();
			} catch (Exception e) {
			}
		}
		if (oldVersion < 81) {
			db.execSQL("CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, version INTEGER, primaryLang TEXT, secondaryLang TEXT, _order INTEGER, active INTEGER, db_path TEXT)");
		}
		if (oldVersion < 82) {
			db.execSQL("update links set ref_book_title = null;");
		}
		if (oldVersion < 83) {
			// Once this step has run, the links table no longer exists.
			db.execSQL("drop TABLE IF EXISTS links");
		}
		if (oldVersion < 84) {
			SqlRunner.execAll(db,"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ar TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_en TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_az TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title TEXT;");

			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_title TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_author TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_publisher TEXT;");
			// Existing catalogue rows are deleted rather than backfilled, and the baseurlversion
			// preference is removed along with them.
			db.delete("offline_list_books", null, null);
			db.delete("offline_list_books_subject", null, null);
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove("baseurlversion").commit();
		}
		if (oldVersion < 85) {
			db.execSQL("ALTER TABLE messages ADD COLUMN version Integer;");
		}
		if (oldVersion < 86) {
			ReaderSettings curConfig = ReaderSettings.getLastConfig(context);
			// font is read once and every test compares against that value, so a remapped position
			// is not remapped again. For example 1 becomes 2, and the font == 2 test still sees 1.
			// Full map: 1→2, 2→6, 3→7, 4→8, 5→4, 6→9, 7→10.
			int font = curConfig.getFontPosition();

			if (font == 1) {
				curConfig.setFontPosition(2);
			}

			if (font == 2) {
				curConfig.setFontPosition(6);
			}

			if (font == 3) {
				curConfig.setFontPosition(7);
			}
			if (font == 4) {
				curConfig.setFontPosition(8);
			}
			if (font == 5) {
				curConfig.setFontPosition(4);
			}
			if (font == 6) {
				curConfig.setFontPosition(9);
			}
			if (font == 7) {
				curConfig.setFontPosition(10);
			}
		}
		if (oldVersion < 87) {
			db.execSQL("create table dic_tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text)");
			db.execSQL("create table dic_tags_of_dics(dic_id INTEGER , tag_id INTEGER)");
		}
		if (oldVersion < 88) {
			// Rebuilds labels and notes by copying into new tables and renaming. "insert ...
			// select *" depends on the column counts matching: 6 columns for labels and 9 for
			// notes at this step.
			SqlRunner.execAll(db,"CREATE TABLE labels_auto(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, "
							+ "name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)",
					"insert into labels_auto select * from labels;",
					"drop table  labels;",
					"alter table labels_auto rename to labels;");

			SqlRunner.execAll(db,"CREATE TABLE notes_auto(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, last_modified_date INTEGER,"
							+ " title TEXT," + "body TEXT, _order INTEGER, last_selected_date INTEGER," + "title_normalized TEXT,"
							+ "body_normalized TEXT )",
					"insert into notes_auto select * from notes;",
					"drop table  notes;",
					"alter table notes_auto rename to notes;");

			// Dropping notes also dropped its indexes, so they are recreated here;
			// note_modify_date only comes back at step 92.
			SqlRunner.execAll(db,"update versions set modified = 1 where table_type = 5",
					"create index note_date on notes (date);",
					"create index note_select_date on notes (last_selected_date);",

					"create index note_order on notes (_order);");
		}
		if (oldVersion < 89) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean("break_on_pagebreak_tag", false).commit();

			db.execSQL("create index books_last_read_time on books (last_read_time);");
			db.execSQL("create index books_user_order on books (user_order);");
		}
		if (oldVersion < 90) {
			SqlRunner.execAll(db,"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_id TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ur TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_zh TEXT;",
					"ALTER TABLE offline_list_books_subject ADD COLUMN title_id TEXT;");

			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ur TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_zh TEXT;");

		}
		if (oldVersion < 91) {
			// The FTS index and triggers are set up as in onCreate, and the index is seeded from
			// existing notes.
			SqlRunner.execAll(db,"create virtual table notes_fts using fts4("
							+ "  content='notes', title_normalized Text, body_normalized Text"
							+ " ); ",
					"insert into notes_fts (docid, title_normalized, body_normalized) select _id,"
							+ " title_normalized, body_normalized from notes"
							+ "; ",
					"CREATE TRIGGER t2_bu BEFORE UPDATE ON notes BEGIN" + "   DELETE FROM notes_fts"
							+ " WHERE docid=old.rowid;"
							+ " END; ",
					"CREATE TRIGGER t2_bd BEFORE DELETE ON notes BEGIN" + "   DELETE FROM notes_fts"
							+ " WHERE docid=old.rowid;"
							+ " END; ");
			db.execSQL("CREATE TRIGGER t2_au AFTER UPDATE ON notes BEGIN   "
					+ "INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new."
					+ "title_normalized, new.body_normalized);"
					+ " END; ");
			db.execSQL("CREATE TRIGGER t2_ai AFTER INSERT ON notes BEGIN   "
					+ "INSERT INTO notes_fts(docid, title_normalized, body_normalized) VALUES(new.rowid, new."
					+ "title_normalized, new.body_normalized);"
					+ " END;");

			Cursor cursor = db.rawQuery("select * from notes", null);
			ArrayList<Note> notes = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					notes.add(new Note(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Recomputes normalized text from HTML-stripped titles and bodies. An empty field
			// becomes "" instead of NULL. Each update fires the notes triggers, so notes_fts is
			// refreshed in the same pass.
			for (Note note : notes) {
				String title = "";
				if (!TextUtils.isEmpty(note.title)) {
					String tmp = Jsoup.parse(note.title).text();
					title = TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(tmp));
				}
				String body = "";
				if (!TextUtils.isEmpty(note.body)) {
					String tmp = Jsoup.parse(note.body).text();
					body = TextNormalizer.normalizeArabicLetters(TextNormalizer.keepValidChars(tmp));
				}

				String sql = "update notes set title_normalized = ?, body_normalized = ? where _id = ?";
				db.execSQL(sql, new String[] { title, body, note.id + "" });
			}
		}
		if (oldVersion < 92) {
			db.execSQL("create index note_modify_date on notes (last_modified_date);");
		}
		if (oldVersion < 93) {
			// Adds the last two notes columns, matching the table built in onCreate.
			db.execSQL("ALTER TABLE notes ADD COLUMN note_color integer;");
			db.execSQL("ALTER TABLE notes ADD COLUMN detail text;");
		}
	}

	// Makes setChanged callable from the database helper.
	class ChangeNotifier extends Observable {

		/**
		 * Observable.setChanged is protected; this public override lets the helper set the flag
		 * before notifyObservers.
		 */
		@Override
		public void setChanged() {
			super.setChanged();
		}

	}

}
