/*
 * Acts as a three-argument callback that receives a MaterialDialog, an index and a text. The index
 * picks a name from files, and the backup with that name in folder is restored by a RestoreTask,
 * which runs through ActivityTaskRunner with handler passed along for error messages.
 */
package app.book;

import android.app.Activity;
import android.os.Handler;

import com.afollestad.materialdialogs.MaterialDialog;
import app.ui.ActivityTaskRunner;
import kotlin.jvm.functions.Function3;

public final class RestoreClickListener implements Function3 {
    public final String[] files;
    public final Activity activity;
    public final String folder;
    public final Handler handler;

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        MaterialDialog dialog = (MaterialDialog) obj;
        // The index must be within files; otherwise the lookup throws before any restore starts.
        Integer index = (Integer) obj2;
        CharSequence charSequence = (CharSequence) obj3;
        System.out.println("dialog = " + files[index]);
        // The restore runs as RestoreTask behind a progress display on activity. This callback
        // returns null at once.
        ActivityTaskRunner.runWithActivityProgress(activity, "Restoring...", new RestoreTask(folder, files, index, handler, activity));
        return null;
    }

    public RestoreClickListener(final String[] files, final Activity activity, final String folder, final Handler handler) {
        this.files = files;
        this.activity = activity;
        this.folder = folder;
        this.handler = handler;
    }
}
