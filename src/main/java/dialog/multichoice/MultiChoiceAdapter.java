/*
 * Backs a multiple-choice list inside a MaterialDialog, holding the items, the selected and
 * disabled positions, and a callback that receives the dialog, the selected positions and their
 * items. onCreateViewHolder builds each row and tints its checkbox from theme attributes. A row
 * click reaches toggleSelection, which swaps in a new selected array, notifies only the rows that
 * changed using check or uncheck payloads, and then either updates the positive button or reports
 * the selection at once. positiveButtonClicked reports the final selection when the dialog waits
 * for confirmation.
 */
package dialog.multichoice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.list.CheckPayload;
import com.afollestad.materialdialogs.internal.list.UncheckPayload;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.afollestad.materialdialogs.utils.MDUtil;

import ir.valrovo.reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function3;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public final class MultiChoiceAdapter extends RecyclerView.Adapter implements DialogAdapter<CharSequence, Function3<? super MaterialDialog, ? super int[], ? super List<? extends CharSequence>, ? extends Unit>> {

    private MaterialDialog dialog;
    private List<? extends CharSequence> items;
    private final boolean waitForPositive;
    private final boolean allowEmpty;
    /**
     * Positions currently checked, in the order they were added; each toggle replaces the array
     * instead of mutating it.
     */
    private int[] selected;
    /**
     * Positions shown disabled; the constructor makes this non-null.
     */
    private int[] disabled;
    /**
     * May be null, in which case both reporting paths skip the call.
     */
    private Function3<? super MaterialDialog, ? super int[], ? super List<? extends CharSequence>, Unit> callback;

    /**
     * Flips one position in or out of the selection. Example: with selected {1,3}, index 3 gives
     * {1} and row 3 gets an uncheck payload; index 2 gives {1,3,2} and row 2 gets a check payload.
     */
    public final void toggleSelection(int index) {
        List<Integer> mutableList = ArraysKt.toMutableList(this.selected);
        // Boxing makes remove pick List.remove(Object), which deletes the matching entry rather
        // than the element at that index.
        Integer value = index;
        if (mutableList.contains(value)) {
            mutableList.remove(value);
        } else {
            mutableList.add(value);
        }

        int[] newSelection = CollectionsKt.toIntArray(mutableList);
        // The old array is kept so the two loops below can work out which rows changed.
        int[] previousSelection = this.selected;
        this.selected = newSelection;
        // Rows present only in the old array are unchecked and rows present only in the new one
        // are checked; rows in both get no notification.
        for (int position : previousSelection) {
            if (!ArraysKt.contains(newSelection, position)) {
                notifyItemChanged(position, UncheckPayload.INSTANCE);
            }
        }

        for (int position : newSelection) {
            if (!ArraysKt.contains(previousSelection, position)) {
                notifyItemChanged(position, CheckPayload.INSTANCE);
            }
        }

        // With action buttons waiting for confirmation, only the positive button's state is updated here.
        if (this.waitForPositive && DialogActionExtKt.hasActionButtons(this.dialog)) {
            // Unless empty selections are allowed, the positive button stays disabled while
            // nothing is checked.
            DialogActionExtKt.setActionButtonEnabled(this.dialog, WhichButton.POSITIVE, allowEmpty || this.selected.length != 0);
        } else {
            // When not waiting, or when the dialog has no action buttons, every toggle reports the
            // selection immediately.
            List<CharSequence> chosenItems = new ArrayList<>();
            for (int position : this.selected) {
                chosenItems.add(this.items.get(position));
            }

            if (callback != null) {
                callback.invoke(this.dialog, this.selected, chosenItems);
            }
            // Auto-dismiss applies only when the dialog shows no action buttons, so a toggle can
            // close the dialog.
            if (this.dialog.getAutoDismissEnabled() && !DialogActionExtKt.hasActionButtons(this.dialog)) {
                this.dialog.dismiss();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiChoiceViewHolder modeHolder = (MultiChoiceViewHolder) holder;

        modeHolder.setItemEnabled(!ArraysKt.contains(this.disabled, position));
        modeHolder.getCheckBox().setChecked(ArraysKt.contains(this.selected, position));
        modeHolder.getTitleView().setText(this.items.get(position));
        modeHolder.itemView.setBackground(DialogListExtKt.getItemSelector(this.dialog));
        // The body font is applied only when one is set, so otherwise the layout's typeface stays.
        if (this.dialog.getBodyFont() != null) {
            modeHolder.getTitleView().setTypeface(this.dialog.getBodyFont());
        }
    }

    /**
     * Inflates view and constructs a ViewHolder for every single item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MDUtil mdUtil = MDUtil.INSTANCE;
        View itemView = mdUtil.inflate(parent, this.dialog.getWindowContext(), R.layout.md_listitem_multichoice);

        MultiChoiceViewHolder holder = new MultiChoiceViewHolder(itemView, this);
        mdUtil.maybeSetTextColor(holder.getTitleView(), this.dialog.getWindowContext(), R.attr.md_color_content, null);

        // Both widget colors are read in one styled-attribute lookup; a result of 0 means unset
        // and triggers the fallback below.
        int[] attrs = new int[]{R.attr.md_color_widget, R.attr.md_color_widget_unchecked};
        Context themeContext = this.dialog.getWindowContext();
        TypedArray array = themeContext.getTheme().obtainStyledAttributes(attrs);
        int[] intArray;
        try {
            // Indices 0 and 1 follow the order of attrs, so intArray[0] is the checked color and
            // intArray[1] the unchecked one.
            IntProgression indices = new IntRange(0, 1);
            ArrayList<Integer> colors = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                int color = array.getColor(iterator.nextInt(), 0);
                colors.add(color);
            }
            intArray = CollectionsKt.toIntArray(colors);
        } finally {
            // Recycling in finally returns the TypedArray even if reading a color throws.
            array.recycle();
        }

        AppCompatCheckBox checkBox = holder.getCheckBox();
        Context context = this.dialog.getWindowContext();
        int accent = intArray[0];
        int unchecked = intArray[1];
        int accentColor = accent == 0 ? mdUtil.resolveColor(context, null, R.attr.colorControlActivated, null) : accent;
        // ColorStateList uses the first state set that matches, so the unchecked color applies
        // only when the box is neither checked nor focused; checked and focused both use the
        // accent.
        int[][] states = new int[][]{
            {-android.R.attr.state_checked, -android.R.attr.state_focused},
            {android.R.attr.state_checked},
            {android.R.attr.state_focused}
        };
        int uncheckedColor = unchecked == 0 ? mdUtil.resolveColor(context, null, R.attr.colorControlNormal, null) : unchecked;
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, new int[]{uncheckedColor, accentColor, accentColor}));
        return holder;
    }

    /**
     * Only toggles the checkbox for check and uncheck payloads; any other payload rebinds the item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        MultiChoiceViewHolder modeHolder = (MultiChoiceViewHolder) holder;
        // Only the first queued payload is examined; an empty list falls through to a full rebind.
        Object payload = payloads.isEmpty() ? null : payloads.get(0);
        if (Objects.equals(payload, CheckPayload.INSTANCE)) {
            modeHolder.getCheckBox().setChecked(true);
        } else if (Objects.equals(payload, UncheckPayload.INSTANCE)) {
            modeHolder.getCheckBox().setChecked(false);
        } else {
            // The base three-argument version calls the two-argument onBindViewHolder above.
            super.onBindViewHolder(modeHolder, position, payloads);
        }
    }

    /**
     * Passes the selected items to the callback unless the selection is empty and empty selections are not allowed.
     */
    @Override
    public void positiveButtonClicked() {
        if (allowEmpty || !(selected.length == 0)) {
            List<CharSequence> chosenItems = new ArrayList<>();
            for (int position : this.selected) {
                chosenItems.add(this.items.get(position));
            }

            if (callback != null) {
                callback.invoke(dialog, selected, chosenItems);
            }
        }
    }

    /**
     * A null callback keeps the previous one. Selected and disabled positions are not reset, so
     * they must still be valid indices into the new list or toggleSelection fails in items.get.
     */
    public void updateItems(List<? extends CharSequence> items, Function3<? super MaterialDialog, ? super int[], ? super List<? extends CharSequence>, Unit> callback) {
        this.items = items;
        if (callback != null) {
            this.callback = callback;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * A null disabledIndices means no position is disabled. initialSelection must not be null
     * because toggleSelection and positiveButtonClicked() read it directly; it is kept by reference.
     */
    public MultiChoiceAdapter(MaterialDialog dialog, List<? extends CharSequence> items, int[] disabledIndices, int[] initialSelection, boolean waitForActionButton, boolean allowEmptySelection, Function3<? super MaterialDialog, ? super int[], ? super List<? extends CharSequence>, Unit> selectionCallback) {
        super();
        this.dialog = dialog;
        this.items = items;
        this.waitForPositive = waitForActionButton;
        this.allowEmpty = allowEmptySelection;
        this.callback = selectionCallback;
        this.selected = initialSelection;
        int[] disabledPositions;
        if (disabledIndices == null) {
            disabledPositions = new int[0];
        } else {
            disabledPositions = disabledIndices;
        }

        this.disabled = disabledPositions;
    }
}
