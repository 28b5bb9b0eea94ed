/*
 * Starts the books screen under Robolectric and checks the first-launch language picker, which
 * lists seven entries. Clicking its English row stores "en" under the "lang" preference and closes
 * the dialog, and a second launch then opens no dialog. The two private helpers walk a view tree
 * depth-first and return the first RecyclerView, or the first TextView's text. That is how the
 * test reaches the picker's list and a row's label without knowing their ids.
 */
package com.valrovo.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.valrovo.reader.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    @Test
    public void startsAndAsksTheLanguageOnce() {
        // The later check on MyApplication.context depends on this class being the application
        // Robolectric created for the test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        ActivityController<BooksActivity> controller = Robolectric.buildActivity(BooksActivity.class).setup();
        assertTrue(controller.get().getWindow().getDecorView().isShown());
        assertTrue(MyApplication.context != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = findRecycler(dialog.getWindow().getDecorView());
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        assertEquals(7, list.getAdapter().getItemCount());
        // getChildAt counts laid-out children rather than adapter positions, so index 1 is the
        // second visible row, which must read English.
        View english = list.getChildAt(1);
        assertEquals("English", findText(english));
        english.performClick();
        // Runs the tasks the click posted to the main looper, so the preference write and the
        // dismissal have happened before the asserts.
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        assertEquals("en", prefs.getString("lang", null));
        assertFalse(dialog.isShowing());

        // Clearing Robolectric's dialog record means the null check below proves the second launch
        // showed no dialog, instead of finding the first one again.
        ShadowDialog.reset();
        Robolectric.buildActivity(BooksActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Depth-first in child order; returns null when the subtree holds no RecyclerView. The root
     * passed here is the dialog's decor view.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same walk as findRecycler but for TextViews, so a row with several labels yields the
     * earliest one in child order, and a row with none yields null.
     */
    private static String findText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
