/*
 * Robolectric tests of the multi-choice list shown in a MaterialDialog. They click rows through
 * their view holders and read the positive button. The checks cover three things: the positive
 * button is enabled only while something is checked, the callback runs only on the positive click,
 * and indices come back in the order they were checked.
 */
package dialog.multichoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dialoglist.MultiChoiceHelper;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class MultiChoiceAdapterTest {

    /**
     * Builds a new activity and dialog for each test. The positive button gets the system OK label
     * and no callback of its own.
     */
    private MaterialDialog dialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.positiveButton(android.R.string.ok, null, null);
        return dialog;
    }

    private MultiChoiceViewHolder row(MaterialDialog dialog, int position) {
        // Runs pending main-looper work so the RecyclerView has bound its rows.
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = DialogListExtKt.getRecyclerView(dialog);
        return (MultiChoiceViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void checkAndUncheckEnablePositiveButtonWhichDeliversTheChoice() {
        MaterialDialog dialog = dialog();
        List<Object> chosen = new ArrayList<>();
        MultiChoiceHelper.showMultiChoice(dialog, null, Arrays.asList("FA", "AR", "EN"), null, true, (d, indices, items) -> {
            chosen.add(indices);
            chosen.add(items);
            return Unit.INSTANCE;
        });
        dialog.show();
        // Nothing is checked yet, so the positive button starts disabled.
        assertFalse(DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).isEnabled());

        row(dialog, 2).itemView.performClick();
        row(dialog, 0).itemView.performClick();
        assertTrue(row(dialog, 0).getCheckBox().isChecked());
        assertTrue(DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).isEnabled());
        // Checking rows must not call the callback. It runs only when the positive button is
        // pressed.
        assertTrue(chosen.isEmpty());

        row(dialog, 0).itemView.performClick();
        assertFalse(row(dialog, 0).getCheckBox().isChecked());
        // Row 0 was unchecked and row 1 checked, so the selection is now 2 then 1.
        row(dialog, 1).itemView.performClick();

        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        // Indices keep their click order, not sorted order: {2, 1}, with items EN and AR.
        assertArrayEquals(new int[]{2, 1}, (int[]) chosen.get(0));
        assertEquals(Arrays.asList("EN", "AR"), chosen.get(1));
    }

    @Test
    public void disabledRowsAreNotClickableAndEmptySelectionDisablesPositive() {
        MaterialDialog dialog = dialog();
        List<CharSequence> picked = new ArrayList<>();
        // Items a, b and c, with row 1 disabled and row 2 checked from the start.
        MultiChoiceAdapter adapter = new MultiChoiceAdapter(dialog, Arrays.asList("a", "b", "c"), new int[]{1}, new int[]{2}, true, false,
                (d, indices, items) -> { picked.addAll(items); return Unit.INSTANCE; });
        DialogListExtKt.customListAdapter(dialog, adapter, null);
        dialog.show();

        assertFalse(row(dialog, 1).itemView.isEnabled());
        assertFalse(row(dialog, 1).getCheckBox().isEnabled());
        assertTrue(row(dialog, 2).getCheckBox().isChecked());
        // Unchecking the only checked row leaves the selection empty, which disables the positive
        // button.
        row(dialog, 2).itemView.performClick();
        assertFalse(DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).isEnabled());
        adapter.positiveButtonClicked();
        // Nothing is picked, whether the callback runs with no items or not at all.
        assertTrue(picked.isEmpty());
    }
}
