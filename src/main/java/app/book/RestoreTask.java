/*
 * Restores the library database from the backup file files[index] inside folder, using a handler
 * to report failures.
 */
package app.book;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

class RestoreTask implements Runnable {
    final String folder;
    final String[] files;
    final Integer index;
    final Handler handler;
    final Activity activity;

    RestoreTask(String folder, String[] files, Integer index, Handler handler, Activity activity) {
        this.folder=folder;
        this.files=files;
        this.index=index;
        this.handler=handler;
        this.activity=activity;
    }

    @Override
    public void run() {
        try {
            // An IOException is shown as a toast posted through handler, so it appears on the
            // handler's thread rather than the thread running this task. Other exceptions are not
            // caught here.
            LibraryDatabase.restoreBackup(new File(folder, files[index]));
        } catch (IOException e) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
    }
}
