package app.book;

import android.preference.PreferenceManager;

import com.valrovo.reader.MyApplication;

import java.lang.reflect.Field;

import app.network.DataManager;
import app.notes.BookOpener;
import app.sync.SyncManager;
import standin.StandInServer;

/**
 * Robolectric gives every test a new application and data folder, while the app's singletons
 * (LibraryDatabase, SyncManager, BookOpener, DataManager, the download managers) keep their first
 * instance in a static field: tests drop them first. So do the sync status bar's animations (nineoldandroids keeps
 * them in static lists): one a test left running would keep a later test's animations from ever getting a frame.
 */
public final class DbTestSupport {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { LibraryDatabase.class, SyncManager.class, BookOpener.class, DataManager.class,
                com.valrovo.net.download.DownloadManager2.class, app.download.DownloadManager.class,
                app.download.DownloadDatabase.class, com.valrovo.reader.gui.view.OfflineLibraryActivity.OfflineLibrary.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /** Fresh singletons, and the app's server setting pointed at the stand-in. */
    public static void reset(StandInServer server) throws Exception {
        reset();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", server.baseUrl()).commit();
    }
}
