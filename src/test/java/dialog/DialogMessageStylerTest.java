/*
 * Checks that DialogMessageStyler sets a 1.1 line-spacing multiplier on the message view and shows
 * the resource text when no string is given, and the given string otherwise.
 */
package dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogMessageStylerTest {

    @Test
    public void setsThemeLineSpacingAndFallsBackToTheResourceText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        TextView view = new TextView(activity);
        DialogMessageStyler styler = new DialogMessageStyler(dialog, view);

        // With a null string the styler falls back to the resource id.
        styler.setMessage(android.R.string.cancel, null);
        assertEquals(activity.getString(android.R.string.cancel), view.getText().toString());
        assertEquals(1.1f, view.getLineSpacingMultiplier(), 0.001f);

        // A non-null string wins over the same resource id.
        styler.setMessage(android.R.string.cancel, "Delete this book?");
        assertEquals("Delete this book?", view.getText().toString());
    }
}
