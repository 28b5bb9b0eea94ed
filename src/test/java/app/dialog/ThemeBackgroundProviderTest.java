/*
 * Checks that ThemeBackgroundProvider returns the colorBackgroundFloating colour resolved from the
 * dialog's own window context, that this colour is not zero, and that TextColorUtils judges that
 * context's text colour to be light.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.valrovo.reader.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeBackgroundProviderTest {

    @Test
    public void backgroundIsTheDialogThemeFloatingColourAndTheThemeIsLight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        // The attribute is read from the dialog's window context rather than from the activity, so
        // the expected value is the one the dialog's theme resolves.
        TypedArray a = dialog.getWindowContext().obtainStyledAttributes(new int[]{R.attr.colorBackgroundFloating});
        int expected = a.getColor(0, 0);
        a.recycle();

        assertEquals(expected, new ThemeBackgroundProvider(dialog).invoke());
        assertTrue(expected != 0);
        assertTrue(TextColorUtils.isLightTextColor(dialog.getWindowContext()));
    }
}
