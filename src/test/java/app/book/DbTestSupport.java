package app.book;

import java.lang.reflect.Field;

import app.notes.BookOpener;
import app.sync.SyncManager;

/**
 * Robolectric gives every test a new application and data folder, while LibraryDatabase,
 * SyncManager and BookOpener keep their first instance in a static field: tests that use them drop
 * them first.
 */
public final class DbTestSupport {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { LibraryDatabase.class, SyncManager.class, BookOpener.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
