/*
 * Checks that runWithActivityProgress shows a progress dialog while the task is still running and
 * closes it afterwards. Two latches control the task: release lets it end, and ran reports that it
 * has ended. The dialog can therefore be seen open while the task is held.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityTaskRunnerTest {

    @Test
    public void taskRunsBehindAProgressDialogThatCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        ActivityTaskRunner.runWithActivityProgress(activity, "Restoring", new Runnable() {
            @Override
            public void run() {
                try {
                    // The ten-second limit keeps the task from blocking forever if the test fails
                    // before releasing it.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                ran.countDown();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        release.countDown();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The dialog is closed through the main looper, so the loop keeps idling it until the
        // dialog stops showing. It gives up after 500 rounds of 10 ms, about five seconds, and the
        // assertion below then fails.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
    }
}
