package dialoglist;

import androidx.annotation.ArrayRes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import java.util.Arrays;
import java.util.List;

import dialog.multichoice.MultiChoiceAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Shows a multiple-choice list in a dialog through the project's MultiChoiceAdapter.
 */
public final class MultiChoiceHelper {

    /**
     * items, or else the array resource res, fills the list; initialSelection may be null. With
     * waitForPositiveButton the selection callback runs when the positive button is clicked.
     */
    public static MaterialDialog showMultiChoice(MaterialDialog dialog, @ArrayRes Integer res, List<? extends CharSequence> items, int[] initialSelection,
                                                 boolean waitForPositiveButton, Function3<? super MaterialDialog, ? super int[], ? super List<? extends CharSequence>, Unit> selection) {
        List<? extends CharSequence> list = items != null ? items : Arrays.asList(dialog.getWindowContext().getResources().getTextArray(res));
        int[] selected = initialSelection != null ? initialSelection : new int[0];
        final MultiChoiceAdapter adapter = new MultiChoiceAdapter(dialog, list, null, selected, waitForPositiveButton, false, selection);
        DialogActionExtKt.setActionButtonEnabled(dialog, WhichButton.POSITIVE, selected.length != 0);
        dialog.positiveButton(null, null, d -> {
            adapter.positiveButtonClicked();
            return Unit.INSTANCE;
        });
        return DialogListExtKt.customListAdapter(dialog, adapter, null);
    }
}
