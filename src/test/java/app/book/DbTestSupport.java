package app.book;

import java.lang.reflect.Field;

import app.sync.SyncManager;

/**
 * Robolectric gives every test a new application and data folder, while LibraryDatabase and
 * SyncManager keep their first instance in a static field: tests that use them drop both first.
 */
public final class DbTestSupport {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { LibraryDatabase.class, SyncManager.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
