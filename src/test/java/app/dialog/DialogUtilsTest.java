package app.dialog;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.valrovo.reader.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void digitsFollowTheLanguage() {
        assertEquals("\u06f2\u06f4/\u06f5/\u06f1 MB", DialogUtils.localize("24/5/1 MB", "fa"));
        assertEquals("24/5/1 MB", DialogUtils.localize("24/5/1 MB", "en"));
        assertEquals("\u06f1\u06f2", DialogUtils.formatCount(12, "fa"));
        // formatDigits follows the stored language, Persian when none is stored.
        assertEquals("\u06f3 - \u06f9", DialogUtils.formatDigits("3 - 9"));
        PreferenceManager.getDefaultSharedPreferences(MyApplication.context).edit().putString("lang", "en").commit();
        assertEquals("3 - 9", DialogUtils.formatDigits("3 - 9"));
    }
}
