/*
 * Keeps the local library database in step with a sync server, one table type at a time, in two
 * phases. A pull phase fetches server changes page by page until the server reports nothing
 * remains, applying deletions and rows inside a transaction. A commit phase then sends locally
 * flagged rows and writes back the server ids and version it returns. Both phases run in a
 * SyncTask on one shared single-thread executor, so work runs in submission order, and results
 * reach subscribers through a main-thread Handler. Each table's last server version is kept in
 * shared preferences under "version_table_" plus the table type, and per-row flags live in the
 * versions table.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.valrovo.reader.MyApplication;
import com.nineoldandroids.animation.ValueAnimator;

import ir.valrovo.reader.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.ServerConfig;
import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.dialog.DialogUtils;
import app.dialog.StringFormatUtils;
import app.network.DataManager;
import app.reader.ui.DeviceInfo;
import app.reader.ui.LocaleManager;
import app.session.SessionIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.internal.operators.OperatorMerge;
import rx.internal.util.ScalarSynchronousObservable;
import rx.internal.util.UtilityFunctions;

public class SyncManager {

	/**
	 * Created lazily by getInstance and replaced by resetInstance; SyncTask.run looks it up again
	 * when it runs, so a task queued before a reset works against whichever instance is current at
	 * that moment.
	 */
	private static SyncManager instance;

	private Context context;
	/**
	 * Holds the per-table version numbers: read through getVersion, written by pushChanges after
	 * all pages are in, and by commitChanges inside its transaction.
	 */
	private final SharedPreferences prefs;
	/**
	 * Main-looper handler; tasks run on the executor thread, so every subscriber callback, status
	 * text change and indicator animation is posted through it.
	 */
	private final Handler handler;
	/**
	 * Single-thread executor, so sync tasks run one after another.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * May be null; showProgress checks it before and after posting, so no listener simply means no
	 * status text.
	 */
	private SyncStatusListener statusListener;
	public TextView statusText;
	/**
	 * Set through setStatusViews; scheduleShow and scheduleHide return early while it is null, so
	 * the indicator never animates before a view is supplied.
	 */
	View view;
	SyncIndicator indicator = new SyncIndicator();
	/**
	 * Shared fallback subscriber for tasks whose outcome needs no UI: values and completion are
	 * ignored, and errors are wrapped in DataManager.ServerException, reported and printed.
	 */
	Subscriber<String> defaultCallback = new Subscriber<String>() {
		@Override
		public void onNext(String value) {
		}

		@Override
		public void onError(Throwable e) {
			DataManager.ServerException ex = new DataManager.ServerException(e);
			ex.report();
			e.printStackTrace();
		}

		@Override
		public void onCompleted() {

		}
	};

	/**
	 * Singleton factory - creates or returns existing SyncManager instance.
	 */
	public static SyncManager getInstance() {
		// Requires MyApplication.context to be set before the first call, since the constructor
		// uses it to load preferences.
		if (instance == null)
			instance = new SyncManager(MyApplication.context);
		return instance;
	}

	/**
	 * Replaces the shared instance with a new one.
	 */
	public static SyncManager resetInstance() {
		// Later getInstance calls, including those made by tasks already queued, return the new
		// instance.
		instance = new SyncManager(MyApplication.context);
		return instance;
	}

	private SyncManager(Context context) {
		this.context = context;
		LocaleManager.applyLanguage(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Gets the version number for a specific table type from the preferences cache.
	 */
	private int getVersion(int tableType) {
		// Returns 0 when nothing is stored, so the first pull for a table asks the server for
		// everything from version 0.
		return prefs.getInt("version_table_" + tableType, 0);
	}

	/**
	 * Creates an observable for the given sync task.
	 */
	private Observable<String> syncObservable(final VersionTableHandler data) {
		// The create is lazy: the SyncTask is submitted only when something subscribes, not when
		// this method is called, and each subscription queues one task.
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> observer) {
				executor.submit(new SyncTask(observer, data, statusListener));
			}
		});
	}

	/**
	 * Runs all sync operations and merges their results into the given subscriber.
	 */
	public void runAll(Subscriber<String> callback) {
		// Merge subscribes to the inner observables in array order, so their tasks enter the
		// single-thread queue in that order. The syncUntilClean entry submits its first
		// SyncTable(1) pass on subscription, after SearchChangeEvent(1) and before SyncTable(2);
		// any further passes queue behind SyncTable(2).
		Observable all = Observable.from(new Observable[]{
				syncObservable(new BookChangeEvent()),
				syncObservable(new SyncTable(0)),
				syncObservable(new SyncTable(3)),
				syncObservable(new SearchChangeEvent(0)),
				syncObservable(new SearchChangeEvent(1)),
				Observable.create(new Observable.OnSubscribe<String>() {
					@Override
					public void call(Subscriber<? super String> subscriber) {
						syncUntilClean((Subscriber<String>) subscriber);
					}
				}),
				syncObservable(new SyncTable(2))
		});
		(all.getClass() == ScalarSynchronousObservable.class ? ((ScalarSynchronousObservable) all).scalarFlatMap(UtilityFunctions.identity()) : all.lift(OperatorMerge.instance(false))).subscribe(callback);

	}

	/**
	 * Custom subscriber for sync status updates.
	 * Updates UI with sync table name and progress.
	 */
	public class SyncTitleCallback extends Subscriber<String> {
		/**
		 * Title and indicator are scheduled when the callback is constructed, that is when its
		 * task is queued, not when it starts; with several constructed in a row, the last title
		 * posted is the one left showing.
		 */
		public SyncTitleCallback(String title) {
			super();
			if (statusText != null)
				handler.post(new Runnable() {
					public void run() {
						statusText.setText(title);
					}
				});
			SyncIndicator.scheduleShow(indicator);
		}

		@Override
		public void onNext(String value) {
			// onNext comes only after a task's pull and commit both succeeded, so the indicator
			// hides on success as well as on error.
			SyncIndicator.scheduleHide(indicator);
		}

		@Override
		public void onError(Throwable e) {
			DataManager.ServerException ex = new DataManager.ServerException(e);
			ex.report();
			e.printStackTrace();
			SyncIndicator.scheduleHide(indicator);
		}

		@Override
		public void onCompleted() {
			// No-op
		}
	}

	/**
	 * Represents a single table's sync operation (update, then commit).
	 */
	public class SyncTask implements Runnable {
		private VersionTableHandler data;
		private final Handler handler;
		private Subscriber<? super String> callback;

		public SyncTask(Subscriber<? super String> callback, VersionTableHandler data, SyncManager.SyncStatusListener syncStatusListener) {
			this.callback = callback;
			this.data = data;
			handler = new Handler(Looper.getMainLooper());
		}

		@Override
		public void run() {
			// An empty progress text makes the status show just this table's label until pages
			// arrive.
			showProgress("", data);
			// If the pull fails the commit is skipped, the error is posted to the callback on the
			// main thread and onCompleted is never sent.
			try {
				SyncManager.pushChanges(getInstance(), data);
			} catch (final Exception ex) {
				ex.printStackTrace();
				DataManager.ServerException newException = new DataManager.ServerException(ex);
				if (callback != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(ex);
						}
					});
				return;
			}
			try {
				// Runs only after a successful pull, so local changes go out with the version just
				// received.
				SyncManager.commitChanges(getInstance(), data);
			} catch (final Exception ex) {
				ex.printStackTrace();
				DataManager.ServerException newException = new DataManager.ServerException(ex);
				if (callback != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(ex);
						}
					});
				return;
			}

			// onNext and onCompleted go out together in one posted runnable; syncUntilClean relies
			// on that onCompleted to decide whether to queue another pass.
			if (callback != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onNext(" CustomRunnable Run(update - commit) " + data.getTableName());
						callback.onCompleted();
					}
				});
		}
	}

	/**
	 * Interface for receiving sync status updates.
	 */
	public interface SyncStatusListener {
		void onStatus(String status);
	}

	/**
	 * Cancels all pending sync operations and recreates the executor.
	 */
	public void cancelSync() {
		// Interrupts the running task, whose blocked future.get throws InterruptedException, and
		// drops every queued task, including pending markDirty and markPending writes; dropped
		// tasks never call their callbacks.
		executor.shutdownNow();
		// A shut-down executor rejects new submissions, so a fresh one is needed for anything
		// queued afterwards.
		executor = Executors.newFixedThreadPool(1);
		if (indicator != null)
			SyncIndicator.scheduleHide(indicator);
	}

	/**
	 * Sets a listener to receive sync status updates.
	 */
	public void setStatusListener(SyncStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Sets UI views for displaying sync progress.
	 */
	public void setStatusViews(View view, TextView textView) {
		this.view = view;
		statusText = textView;
	}

	/**
	 * Syncs only the tables handled by the given handler class name.
	 */
	public void syncClass(String className) {
		// Not logged in means nothing is queued at all.
		if (!(new SessionIds(context).isLoggedIn()))
			return;
		LocaleManager.applyLanguage(context);
		if (TextUtils.isEmpty(className)) return;
		// The same name is tested several times, so one call can queue several tasks. For
		// SyncTable's name the queue becomes BookChangeEvent, SyncTable(0), SyncTable(3), the
		// first SyncTable(1) pass, then SyncTable(2); for SearchChangeEvent's name it becomes
		// BookChangeEvent, SearchChangeEvent(0), SearchChangeEvent(1).
		if (className.equals(BookChangeEvent.class.getName())) {
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_books)), new BookChangeEvent(), statusListener));
		}
		if (className.equals(SyncTable.class.getName())) {
			executor.submit(new SyncTask(defaultCallback, new BookChangeEvent(), statusListener));
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_highlights)), new SyncTable(0), statusListener));
		}
		if (className.equals(SyncTable.class.getName()))
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_notes)), new SyncTable(3), statusListener));
		if (className.equals(SearchChangeEvent.class.getName())) {
			executor.submit(new SyncTask(defaultCallback, new BookChangeEvent(), statusListener));
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_fav_books)), new SearchChangeEvent(0), statusListener));
		}
		if (className.equals(SearchChangeEvent.class.getName()))
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_last_search)), new SearchChangeEvent(1), statusListener));
		if (className.equals(SyncTable.class.getName())) {
			// syncUntilClean runs its first count query on the calling thread before queuing its
			// first pass.
			syncUntilClean(new SyncTitleCallback(context.getString(R.string.sync_note_category)));
		}
		if (className.equals(SyncTable.class.getName()))
			executor.submit(new SyncTask(new SyncManager.SyncTitleCallback(context.getString(R.string.sync_note_category)), new SyncTable(2), statusListener));

	}

	/**
	 * Syncs all data types sequentially.
	 */
	public void syncAll() {
		if (!(new SessionIds(context).isLoggedIn()))
			return;
		// Set directly rather than posted, so this method must be called on the main thread
		// whenever a status view is attached.
		if (statusText != null)
			statusText.setText(R.string.syncing);
		SyncIndicator.scheduleShow(indicator);
		// Same order as runAll, but each task has its own callback and only the final SyncTable(2)
		// task hides the indicator.
		executor.submit(new SyncTask(defaultCallback, new BookChangeEvent(), statusListener));
		executor.submit(new SyncTask(defaultCallback, new SyncTable(0), statusListener));
		executor.submit(new SyncTask(defaultCallback, new SyncTable(3), statusListener));
		executor.submit(new SyncTask(defaultCallback, new SearchChangeEvent(0), statusListener));
		executor.submit(new SyncTask(defaultCallback, new SearchChangeEvent(1), statusListener));
		syncUntilClean(defaultCallback);
		executor.submit(new SyncTask(new DataManager.SimpleListener<String>() {
			@Override
			public void onNext(String value) {
				SyncIndicator.scheduleHide(indicator);
			}

			@Override
			public void onError(Throwable e) {
				DataManager.ServerException ex = new DataManager.ServerException(e);
				ex.report();
				e.printStackTrace();
				SyncIndicator.scheduleHide(indicator);
			}
		}, new SyncTable(2), statusListener));
	}

	/**
	 * Syncs label/category changes until no modified records remain.
	 * Retries until all data is synced or 15 further runs have been made.
	 */
	public void syncUntilClean(final Subscriber<String> callback) {
		// One-element holder so the anonymous subscriber can hand itself to each SyncTask it
		// queues as that task's callback.
		final Subscriber[] me = new Subscriber[1];
		me[0] = new Subscriber<String>() {
			// Counts queued passes for this call only; a new syncUntilClean call starts again at
			// 0.
			int runCount = 0;

			@Override
			public void onNext(String value) {
			}

			@Override
			public void onCompleted() {
				SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
				// Counts type-5 items needing upload: labels whose versions row is flagged
				// modified (1 or 2) or missing or has a null version, plus versions rows of type 5
				// flagged 2. The first count runs on the caller's thread, later ones on the main
				// thread via SyncTask's posted onCompleted.
				long modifiedLabels = DatabaseUtils.longForQuery(db, "select count(*) from " +
						"(select _id from labels h left join versions v on h._id = v.id and v.table_type = 5 where v.modified > 0 or v.version is null " +
						"union all " +
						"select id from versions where modified = 2 and table_type = 5)", null);
				// always run at least once.
				if ((modifiedLabels > 0 && runCount < 15) || runCount == 0) {
					runCount++;
					executor.submit(new SyncTask(me[0], new SyncTable(1), statusListener));
				} else {
					// The outer callback gets one empty value and completes exactly once, when the
					// loop stops.
					callback.onNext("");
					callback.onCompleted();
				}
			}

			@Override
			public void onError(Throwable e) {
				// An error from any pass ends the loop; no further passes are queued.
				callback.onError(e);
			}
		};
		me[0].onCompleted();
	}

	public class SyncIndicator {
		/**
		 * Starts at 5; hide does nothing at 3 or 4 and show does nothing at 1 or 2.
		 */
		int visibility = 5;
		/**
		 * 250 dp converted to pixels with the current display density.
		 */
		final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, MyApplication.context.getResources().getDisplayMetrics());
		private ValueAnimator showAnimator;
		private ValueAnimator hideAnimator;
		private Runnable pendingRunnable;

		static void hide(SyncIndicator instance) {
			if (instance.visibility == 3 || instance.visibility == 4)
				return;
			if (instance.showAnimator != null)
				instance.showAnimator.cancel();
			// The show animation is cancelled first so the two never run together; the hide runs 0
			// to 1 over 400 ms with deceleration.
			instance.hideAnimator = ValueAnimator.ofFloat(0, 1);
			instance.hideAnimator.addUpdateListener(new SlideOutListener(instance));
			instance.hideAnimator.setDuration(400).setInterpolator(new DecelerateInterpolator());
			instance.hideAnimator.start();
		}

		static void show(SyncIndicator instance) {
			if (instance.visibility == 2 || instance.visibility == 1)
				return;
			if (instance.hideAnimator != null)
				instance.hideAnimator.cancel();
			instance.showAnimator = ValueAnimator.ofFloat(0, 1);
			instance.showAnimator.addUpdateListener(new SlideInListener(instance));
			instance.showAnimator.setDuration(400).setInterpolator(new DecelerateInterpolator());
			instance.showAnimator.start();
		}

		/**
		 * Debounces the indicator: any pending show or hide is removed and replaced by a hide 400
		 * ms later. A show followed 100 ms later by a hide leaves only the hide to run.
		 */
		static void scheduleHide(SyncIndicator instance) {
			if (instance.outer().view == null)
				return;
			if (instance.pendingRunnable != null)
				instance.outer().handler.removeCallbacks(instance.pendingRunnable);
			instance.pendingRunnable = new HideIndicatorTask(instance);
			instance.outer().handler.postDelayed(instance.pendingRunnable, 400);
		}

		static void scheduleShow(SyncIndicator instance) {
			if (instance.outer().view == null)
				return;
			if (instance.pendingRunnable != null)
				instance.outer().handler.removeCallbacks(instance.pendingRunnable);
			instance.pendingRunnable = new ShowIndicatorTask(instance);
			instance.outer().handler.postDelayed(instance.pendingRunnable, 400);
		}

		SyncManager manager = SyncManager.this;

		private SyncManager outer() {
			return SyncManager.this;
		}
	}

	/**
	 * Runs on the sync executor so the write is ordered with queued sync tasks. Flags the item's
	 * versions row with 2; when no row matched, a new versions row carrying that flag is inserted.
	 */
	public static void markDirty(final Context context, final int tableType, final int id) {
		getInstance().executor.submit(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(context).getDatabase();
				ContentValues values = new ContentValues();
				values.put("modified", "2");
				int updated = db.update("versions", values, "table_type = " + tableType + " and id = " + id, null);
				if (updated == 0)
					db.execSQL("insert into versions values (" + tableType + ", " + id + ", " + 0 + ", 2, null)");
			}
		});
	}
	/**
	 * Same as markDirty but with flag 1; both flags count as modified in syncUntilClean's label
	 * query.
	 */
	public static void markPending(final Context context, final int tableType, final int id) {
		getInstance().executor.submit(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(context).getDatabase();
				ContentValues values = new ContentValues();
				values.put("modified", "1");
				int updated = db.update("versions", values, "table_type = " + tableType + " and id = " + id, null);
				if (updated == 0)
					db.execSQL("insert into versions values (" + tableType + ", " + id + ", " + 0 + ", 1, null)");
			}
		});
	}

	private static void pushChanges(SyncManager syncManager, final VersionTableHandler tableHandler) throws ExecutionException, InterruptedException, JSONException, MigrationException {

		if (!(new SessionIds(syncManager.context).isLoggedIn()))
			return;

		SQLiteDatabase database = LibraryDatabase.getInstanceWithContext(syncManager.context).getWritableDatabase();
		// Each request asks for one page after lastScopeId; the loop continues while the server
		// answers remained = true.
		String url = ServerConfig.baseUrl() + "/api/sync/UpdateV2";
		int tableType = tableHandler.getTableType();
		int version = syncManager.getVersion(tableType);
		try {
			JSONObject requestJson;

			long start = System.nanoTime();
			int process = 0;
			int total = 0;
			int lastScopeId = 0;
			boolean remained = false;
			int serverVersion;

			boolean updated = false;

			do {
				requestJson = new JSONObject();
				try {
					requestJson.put("clientVersion", version);
					requestJson.put("tableType", tableType);
					requestJson.put("rows", new ArrayList<>());
					requestJson.put("session", SessionIds.getSession(syncManager.context));
					requestJson.put("lastScopeId", lastScopeId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				RequestFuture<JSONObject> future = RequestFuture.newFuture();
				Request<JSONObject> objectRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson, future, future);
				RequestQueue queue = DataManager.getInstance(syncManager.context).getRequestQueue();

				// 120 s timeout with one retry; Volley grows the timeout by the multiplier 1 on
				// retry, so the retry waits up to 240 s.
				objectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
				queue.add(objectRequest);
				// Blocks the executor thread until Volley answers; a network or server error
				// surfaces as ExecutionException and ends the pull.
				JSONObject response = future.get();

				JSONArray delete = response.getJSONArray("deletedIds");
				JSONArray array = response.getJSONArray("updateRows");
				serverVersion = response.getInt("version");
				lastScopeId = response.getInt("lastScopeId");
				remained = response.getBoolean("remained");
				// Taken from the first response with a non-zero total, so later pages keep the
				// same denominator in "process/total".
				if (total == 0)
					total = response.getInt("total");
				syncManager.showProgress(process + "/" + total, tableHandler);

				// Deletions are applied before the version check and outside the transaction
				// below.
				tableHandler.deleteRows(database, delete, serverVersion);

			// A server version below the stored one is passed to VersionTable.updateVersion and
			// the pull stops without writing the preference or sending a broadcast.
			if (serverVersion < version) {
				VersionTable.updateVersion(tableType, serverVersion);
				return;
			}
			start = System.nanoTime();


			try {

				// One transaction per page. Rows whose migrate returns non-null are tried again;
				// tries runs 0 through 15, so up to 16 passes, and rows still failing after that
				// are left out while the page still commits.
				database.beginTransaction();

				int tries = 0;
				JSONArray rows = array;

				while (rows.length() > 0 && tries <= 15) {
					rows = syncManager.processRows(rows, tableType, database, tableHandler, serverVersion, process, total);
					tries++;
				}

				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrowing before setTransactionSuccessful makes endTransaction roll back the
				// whole page.
				throw e;
			} finally {
				database.endTransaction();
			}

				// Counts rows received in the page, whether or not they applied.
				process += array.length();
				syncManager.showProgress(process + "/" + total + " ", tableHandler);

				if (!updated && (delete.length() > 0 || array.length() > 0))
					updated = true;


			} while (remained);
			if (tableHandler.getTableType() == 3) {
				BookEntry.resetUserOrder();
			}

			if (tableHandler.getTableType() == 0) {
				database.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
			}
			// Written only after every page succeeded; any exception earlier leaves the old
			// version, so the next pull starts again from it.
			syncManager.prefs.edit().putInt("version_table_" + tableType, serverVersion).commit();

			if (updated) {
				// Sent only when at least one page carried deletions or rows.
				syncManager.sendChangeBroadcast(tableHandler.getTableType());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static void commitChanges(SyncManager syncManager, final VersionTableHandler tableHandler) throws ExecutionException, InterruptedException, JSONException {
		
		if (!(new SessionIds(syncManager.context).isLoggedIn()))
			return;
		final SQLiteDatabase database = LibraryDatabase.getInstanceWithContext(syncManager.context).getDatabase();

		int version = syncManager.getVersion(tableHandler.getTableType());

		// Each cursor row is sent as an array of its column values read as strings, in cursor
		// column order.
		Cursor cursor = tableHandler.queryVersions(database);

		JSONArray jsonResults = new JSONArray();
		JSONArray jsonGlobalIds = new JSONArray();
		if (cursor.moveToFirst()) {
			do {
				JSONArray rowJson = new JSONArray();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					rowJson.put(cursor.getString(i));
				}
				jsonResults.put(rowJson);
				// getGlobalIdColumn() is the column index of the global id; -1 means no globalIds are sent.
				int idIndex = tableHandler.getGlobalIdColumn();
				if (idIndex != -1)
					jsonGlobalIds.put(cursor.getString(idIndex));
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Nothing flagged means no request and no version change.
		if (jsonResults.length() == 0)
			return;

		String url = ServerConfig.baseUrl() + "/api/sync/Commit";
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("clientVersion", version);
			requestJson.put("rows", jsonResults);
			requestJson.put("tableType", tableHandler.getTableType());
			requestJson.put("session", SessionIds.getSession(syncManager.context));
			requestJson.put("globalIds", jsonGlobalIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		Request<JSONObject> objectRequest = new JsonObjectRequest(Request.Method.POST, url, requestJson, future, future);

		objectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
		DataManager.getInstance(syncManager.context).getRequestQueue().add(objectRequest);
		JSONObject response = future.get();

		// Parsing the response and all local writes share one transaction; a missing key throws
		// JSONException and rolls everything back.
		try {
			database.beginTransaction();
			JSONArray newIds = response.getJSONArray("newIds");
			JSONArray updatedIds = response.getJSONArray("updatedIds");
			final int serverVersion = response.getInt("version");

			// newIds arrive as [signed local id, server id] pairs, updatedIds as plain server ids.
			markVersions(newIds, tableHandler.getTableType(), serverVersion);

			//updating modified flags of the updated rows
			syncManager.clearModified(updatedIds, tableHandler.getTableType(), serverVersion);

			// The preference is written once the database updates are in, so a rolled-back
			// transaction leaves the stored version as it was.
			syncManager.prefs.edit().putInt("version_table_" + tableHandler.getTableType(), serverVersion).commit();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Resets each updated row's flag to 0 and sets its version, matching by table type and server
	 * id, with bound arguments.
	 */
	private void clearModified(JSONArray jsonIds, final int tableType, final int serverVersion) throws JSONException {
		SQLiteDatabase db = LibraryDatabase.getInstanceWithContext(context).getDatabase();

		for (int i = 0; i < jsonIds.length(); i++) {
			final int value = jsonIds.getInt(i);
			db.execSQL("update versions set modified = 0, version = ? where table_type = ? and server_id = ?",
					new String[]{StringFormatUtils.concatIndexed(serverVersion, ""), StringFormatUtils.concatIndexed(tableType, ""), StringFormatUtils.concatIndexed(value, "")});
		}
	}

	/**
	 * Each element must be a two-element array. A positive first value matches on server_id; zero
	 * or negative matches on the local id using its absolute value. For [-12, 340] the row with id
	 * 12 gets server_id 340; if no row matches, a versions row is inserted with id 12.
	 */
	public static void markVersions(JSONArray jsonIds, int tableType, int serverVersion) throws JSONException {
		SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();

		for (int i = 0; i < jsonIds.length(); i++) {
			JSONArray jsonRow = null;
			Object object = jsonIds.get(i);
			if (object instanceof JSONArray)
				jsonRow = (JSONArray) object;
			else
				throw new JSONException("JSONArray[" + i + "] is not a JSONArray.");
			boolean localId = jsonRow.getInt(0) > 0;
			int localIdInt = Math.abs(jsonRow.getInt(0));
			int serverId = jsonRow.getInt(1);

			ContentValues values = new ContentValues();
			values.put("version", serverVersion);
			values.put("modified", "0");
			values.put("server_id", serverId);

			int updated = db.update("versions", values, "table_type = " + tableType + (localId ? " and server_id = " : " and id = ") + localIdInt, null);
			if (updated == 0)
				VersionTable.insertVersion(tableType, localIdInt, serverId, serverVersion);

		}
	}

	public static boolean deleteIfLocal(int globalId, String deviceId, final int serverId, final int tableType, final int version, final String tableName) throws JSONException {
		String localDeviceId = URLEncoder.encode(DeviceInfo.deviceId(MyApplication.context));

		// Acts only on a negative global id whose device id equals this device's URL-encoded id,
		// ignoring case; anything else returns false.
		if (globalId < 0 && !TextUtils.isEmpty(localDeviceId) && !TextUtils.isEmpty(deviceId) && localDeviceId.toLowerCase().equals(deviceId.toLowerCase())) {
			SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
			Cursor cursor = db.rawQuery("select count(*) from " + tableName + " where _id = " + Math.abs(globalId), null);
			// No local row with _id equal to the absolute global id gives false with nothing
			// written.
			if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
				cursor.close();
				return false;
			}
			cursor.close();
			JSONArray row = new JSONArray();
			row.put(globalId);
			row.put(serverId);

			JSONArray list = new JSONArray();
			list.put(row);
			// The negative global id makes markVersions match by local id, linking that row to
			// serverId and clearing its flag; returns true.
			markVersions(list, tableType, version);
			return true;
		}

		return false;
	}

	/**
	 * Applies the given server rows and returns the rows that could not be applied yet.
	 */
	private JSONArray processRows(JSONArray array, int tableType, SQLiteDatabase database, VersionTableHandler tableHandler, int version, int process, int total) throws MigrationException {

		// Rows whose handler returns non-null from migrate are gathered here and handed back to
		// pushChanges for another pass.
		JSONArray retryRows = new JSONArray();

		//iterating over all the rows
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject row = array.getJSONObject(i);

				int scopeId = row.getInt("ScopeId");
				String deviceId = JSONObject.NULL.equals(row.opt("Device")) ? "" : row.getString("Device");
				// Content holds [userId, type, idInNotes, globalId, fields...] with nulls
				// defaulting to 0, 1, 0, 0. For [7,1,null,-5,"a","b"]: userId 7, type 1, idInNotes
				// 0, globalId -5, and subArray ["a","b"] goes to migrate.
				JSONArray bufferArray = new JSONArray(row.getString("Content"));
				int userId = 0;
				if (!bufferArray.isNull(0))
					userId = bufferArray.getInt(0);
				int type = 1;
				if (!bufferArray.isNull(1))
					type = bufferArray.getInt(1);
				int idInNotes = 0;
				if (!bufferArray.isNull(2))
					idInNotes = bufferArray.getInt(2);
				int globalId = 0;
				if (!bufferArray.isNull(3))
					globalId = bufferArray.getInt(3);
				JSONArray subArray = new JSONArray();
				for (int j = 4; j < bufferArray.length(); j++)
					subArray.put(bufferArray.get(j));

				VersionTableHandler data = null;
				// Only type 1 maps to a handler; any other type leaves data null and the row is
				// dropped without retry or version update.
				if (tableType == 0 && type == 1)
					data = new SyncTable(0);
				else if (tableType == 1 && type == 1)
					data = new SyncTable(3);
				else if (tableType == 3 && type == 1)
					data = new BookChangeEvent();
				else if (tableType == 2 && type == 1)
					data = new SearchChangeEvent(0);
				else if (tableType == 4 && type == 1)
					data = new SearchChangeEvent(1);
				else if (tableType == 5 && type == 1)
					data = new SyncTable(1);
				else if (tableType == 6 && type == 1)
					data = new SyncTable(2);

				// A row no handler maps is skipped. A non-null result means the row was not
				// applied; it is returned for another pass.
				if (data == null)
					continue;
				if (data.migrate(subArray, database, scopeId, version, globalId, deviceId) != null) {
					retryRows.put(row);
					continue;
				}
				// Increments a local copy of process, so progress is reported every tenth applied
				// row without changing the caller's count.
				if (++process % 10 == 0)
					showProgress(process + "/" + total, tableHandler);

				// if it succeeds to insert the data to main tables, updates the modified flag in versions table.
				String sql_stm = "update versions set modified = 0, version = " + version + " where table_type = " + tableHandler.getTableType() + " and server_id = " + scopeId;
				database.execSQL(sql_stm);


			} catch (JSONException e) {
				e.printStackTrace();
			}


		}
		return retryRows;
	}

	private void showProgress(final String process, VersionTableHandler tableHandler) {
		String progressText = process;
		// "0/0" becomes an empty string so the label appears without a meaningless count.
		if (progressText != null && progressText.equalsIgnoreCase("0/0"))
			progressText = "";
		int title;

		// Picks the label by table type; type 3 has no case of its own and falls to the default
		// books label.
		switch (tableHandler.getTableType()) {
			case 0: {
				title = R.string.sync_highlights;
				break;
			}
			case 1: {
				title = R.string.sync_notes;
				break;
			}
			case 2: {
				title = R.string.sync_fav_books;
				break;
			}
			case 4: {
				title = R.string.sync_last_search;
				break;
			}
			case 5:
			case 6: {
				title = R.string.sync_note_category;
				break;
			}
			default: {
				title = R.string.sync_books;
				break;
			}
		}
		final String label = context.getString(title);
		if (statusListener != null) {
			final String text = progressText;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the runnable because the listener can be cleared
					// between posting and running.
					if (statusListener != null)
						statusListener.onStatus(DialogUtils.formatDigits(label + " " + text));
				}
			});
		}
	}
	/**
	 * Called with the table type: 1, 5 and 6 send the same notes-changed action, 3 sends the
	 * book-list action, other types send nothing.
	 */
	private void sendChangeBroadcast(int version) {
		if (version == 1) {
			context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
		}
		if (version == 3) {
			context.sendBroadcast(new Intent("com.valrovo.action_change_book_list"));
		}
		if (version == 5) {
			context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
		}
		if (version == 6) {
			context.sendBroadcast(new Intent("com.valrovo.action_change_notes"));
		}
	}
}
