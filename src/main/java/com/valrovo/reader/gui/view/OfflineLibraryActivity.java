package com.valrovo.reader.gui.view;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.DownloadObject;

/**
 * Holds OfflineLibrary, the record of each legacy download's last state for the offline library.
 */
public class OfflineLibraryActivity {

    /** Keeps, per download id, the last status and progress in the "offline_library" prefs. */
    public static class OfflineLibrary {
        private static OfflineLibrary instance;
        private final SharedPreferences prefs;

        private OfflineLibrary(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences("offline_library", Context.MODE_PRIVATE);
        }

        public static synchronized OfflineLibrary getInstance(Context context) {
            if (instance == null)
                instance = new OfflineLibrary(context);
            return instance;
        }

        public void update(DownloadObject download) {
            prefs.edit().putString(download.id + "", download.status + ":" + download.progress + "/" + download.max).apply();
        }

        /** A paused download is kept with the paused status. */
        public void pause(DownloadObject download) {
            update(download);
        }

        public void delete(int id) {
            prefs.edit().remove(id + "").apply();
        }
    }
}
