package dialog.multichoice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import g3.j_2;

import ir.valrovo.reader.R;

import dialog.multichoice.b_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import o3.q_2;

/**
 * selected and disabled hold positions into items; disabled positions only change how a row is
 * bound.
 */
public final class MultiChoiceAdapter extends RecyclerView.Adapter implements b_2<CharSequence, q_2<? super c.d_2, ? super int[], ? super List<? extends CharSequence>, ? extends j_2>> {

    private c.d_2 dialog;
    private List<? extends CharSequence> items;
    private final boolean waitForPositive;
    private final boolean allowEmpty;
    private int[] selected;
    private int[] disabled;
    private q_2<? super c.d_2, ? super int[], ? super List<? extends CharSequence>, j_2> callback;

    public final void toggleSelection(int index) {
        List<Integer> mutableList = h3.d_2.i(this.selected);
        // Boxed so remove(Object) deletes this value rather than the element at that index.
        Integer value = index;
        if (mutableList.contains(value)) {
            mutableList.remove(value);
        } else {
            mutableList.add(value);
        }

        // A newly picked index is appended, so selected keeps toggle order, not list order.
        int[] newSelection = h3.g_2.n(mutableList);
        int[] previousSelection = this.selected;
        this.selected = newSelection;
        // Rows that left the selection get the uncheck payload, and rows that joined get the check
        // payload, so only changed rows are refreshed and only their checkbox is updated.
        for (int position : previousSelection) {
            if (!h3.d_2.c(newSelection, position)) {
                notifyItemChanged(position, j.g_2.a);
            }
        }

        for (int position : newSelection) {
            if (!h3.d_2.c(previousSelection, position)) {
                notifyItemChanged(position, j.a_2.a);
            }
        }

        // With action buttons waiting for confirmation, only the positive button's state is updated here.
        if (this.waitForPositive && c.i_2.i(this.dialog)) {
            // The positive button is enabled when empty selections are allowed or at least one
            // item is picked.
            c.i_2.p(this.dialog, c.l_2.POSITIVE, allowEmpty || this.selected.length != 0);
        } else {
            // The chosen items follow the order of selected, not of items.
            List<CharSequence> chosenItems = new ArrayList<>();
            for (int position : this.selected) {
                chosenItems.add(this.items.get(position));
            }

            if (callback != null) {
                callback.a(this.dialog, this.selected, chosenItems);
            }
            if (this.dialog.c() && !c.i_2.i(this.dialog)) {
                this.dialog.dismiss();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiChoiceViewHolder modeHolder = (MultiChoiceViewHolder) holder;

        modeHolder.setItemEnabled(!h3.d_2.c(this.disabled, position));
        modeHolder.getCheckBox().setChecked(h3.d_2.c(this.selected, position));
        modeHolder.getTitleView().setText(this.items.get(position));
        modeHolder.itemView.setBackground(k.a_2.b(this.dialog));
        if (this.dialog.d() != null) {
            modeHolder.getTitleView().setTypeface(this.dialog.d());
        }
    }

    /**
     * Inflates view and constructs a ViewHolder for every single item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        m.d_2 defaultsVar = m.d_2.a;
        View itemView = defaultsVar.c(parent, this.dialog.i(), R.layout.md_listitem_multichoice);

        MultiChoiceViewHolder holder = new MultiChoiceViewHolder(itemView, this);
        defaultsVar.e(holder.getTitleView(), this.dialog.i(), R.attr.md_color_content, null);

        int[] attrs = new int[]{R.attr.md_color_widget, R.attr.md_color_widget_unchecked};
        Context themeContext = this.dialog.i();
        // A missing theme attribute reads as 0.
        TypedArray array = themeContext.getTheme().obtainStyledAttributes(attrs);
        int[] intArray;
        try {
            r3.a_2 indices = new r3.c_2(0, 1);
            ArrayList<Integer> colors = new ArrayList<>(h3.g_2.e(indices, 10));
            Iterator iterator = indices.iterator();
            while (((r3.b_2) iterator).hasNext()) {
                int color = array.getColor(((h3.q_2) iterator).a(), 0);
                colors.add(color);
            }
            intArray = h3.g_2.n(colors);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a color throws.
            array.recycle();
        }

        AppCompatCheckBox checkBox = holder.getCheckBox();
        Context context = this.dialog.i();
        int accent = intArray[0];
        int attrDefault = intArray[1];
        // 0 means unset and falls back to the platform control colors, so a fully transparent
        // theme color is also replaced.
        int accentColor = accent == 0 ? m.d_2.g(defaultsVar, context, null, R.attr.colorControlActivated, null, 10) : accent;
        // States are matched in order: unchecked and unfocused uses the unchecked color; checked
        // or focused uses the accent.
        int[][] states = new int[][]{
            {-android.R.attr.state_checked, -android.R.attr.state_focused},
            {android.R.attr.state_checked},
            {android.R.attr.state_focused}
        };
        int uncheckedColor = attrDefault == 0 ? m.d_2.g(defaultsVar, context, null, R.attr.colorControlNormal, null, 10) : attrDefault;
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, new int[]{uncheckedColor, accentColor, accentColor}));
        return holder;
    }

    /**
     * Only toggles the checkbox for check and uncheck payloads; any other payload rebinds the item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        MultiChoiceViewHolder modeHolder = (MultiChoiceViewHolder) holder;
        // Only the first payload is looked at; any later ones in the same bind are ignored.
        Object payload = payloads.isEmpty() ? null : payloads.get(0);
        if (Objects.equals(payload, j.a_2.a)) {
            modeHolder.getCheckBox().setChecked(true);
        } else if (Objects.equals(payload, j.g_2.a)) {
            modeHolder.getCheckBox().setChecked(false);
        } else {
            super.onBindViewHolder(modeHolder, position, payloads);
            super.onBindViewHolder(modeHolder, position, payloads);
        }
    }

    /**
     * Passes the selected items to the callback unless the selection is empty and empty selections are not allowed.
     */
    @Override
    public void a() {
        if (allowEmpty || !(selected.length == 0)) {
            List<CharSequence> chosenItems = new ArrayList<>();
            for (int position : this.selected) {
                chosenItems.add(this.items.get(position));
            }

            if (callback != null) {
                callback.a(dialog, selected, chosenItems);
            }
        }
    }

    /**
     * A null callback keeps the current one. selected is not adjusted, so each index must stay
     * below the new item count or building the chosen items throws.
     */
    public void updateItems(List<? extends CharSequence> items, q_2<? super c.d_2, ? super int[], ? super List<? extends CharSequence>, j_2> callback) {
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
     * because toggleSelection and a() read it directly; it is kept by reference.
     */
    public MultiChoiceAdapter(c.d_2 dialog, List<? extends CharSequence> items, int[] disabledIndices, int[] initialSelection, boolean waitForActionButton, boolean allowEmptySelection, q_2<? super c.d_2, ? super int[], ? super List<? extends CharSequence>, j_2> selectionCallback) {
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
