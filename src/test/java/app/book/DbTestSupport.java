package app.book;

import android.preference.PreferenceManager;

import com.valrovo.reader.MyApplication;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.network.DataManager;
import app.notes.BookOpener;
import app.sync.SyncManager;
import standin.StandInServer;

/**
 * Robolectric gives every test a new application and data folder, while the app's singletons
 * (LibraryDatabase, SyncManager, BookOpener, DataManager, the download managers) keep their first
 * instance in a static field: tests drop them first. So do the sync status bar's animations (nineoldandroids keeps
 * them in static lists): one a test left running would keep a later test's animations from ever getting a frame. And
 * FileProvider's static cache of paths, which would still point into an earlier test's data folder.
 */
public final class DbTestSupport {
    public static void reset() throws Exception {
        // a sync the last test queued would otherwise run against this test's database
        SyncManager sync = (SyncManager) field(SyncManager.class, "instance").get(null);
        if (sync != null) {
            ExecutorService executor = (ExecutorService) field(SyncManager.class, "executor").get(sync);
            executor.shutdownNow();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        for (Class<?> c : new Class<?>[] { LibraryDatabase.class, SyncManager.class, BookOpener.class, DataManager.class,
                com.valrovo.net.download.DownloadRecords.class, app.download.DownloadManager.class,
                app.download.DownloadDatabase.class, com.valrovo.reader.gui.view.OfflineLibraryActivity.OfflineLibrary.class }) {
            field(c, "instance").set(null, null);
        }
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Fresh singletons, and the app's server setting pointed at the stand-in. */
    public static void reset(StandInServer server) throws Exception {
        reset();
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("api_base_url", server.baseUrl()).commit();
    }
}
