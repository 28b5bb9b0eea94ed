/*
 * Checks that BookOpener starts each book from the activity it was most recently given through
 * getInstance. The first screen is destroyed before the second one opens a book, and each screen
 * must have started exactly one activity. Screen counts its startActivity calls, so the test can
 * tell which activity did the starting.
 */
package app.notes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.book.DbTestSupport;

@RunWith(RobolectricTestRunner.class)
public class BookOpenerTest {
    /** Counts the activities it starts. */
    public static class Screen extends Activity {
        int started;

        @Override
        public void startActivity(Intent intent) {
            started++;
            super.startActivity(intent);
        }
    }

    @Test
    public void aBookOpensFromTheLatestActivityAfterTheFirstIsGone() throws Exception {
        DbTestSupport.reset();
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        BookOpener.getInstance(first.get()).openBookNewTask(1, true);
        first.pause().stop().destroy();
        Screen second = Robolectric.buildActivity(Screen.class).setup().get();
        BookOpener.getInstance(second).openBookNewTask(2, true);
        assertEquals(1, first.get().started);
        assertEquals(1, second.started);
    }
}
