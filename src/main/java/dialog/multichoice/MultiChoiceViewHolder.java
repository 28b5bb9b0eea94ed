/*
 * One row of the multi-choice list. It looks up the checkbox and title in the inflated row,
 * forwards clicks on the whole row to the adapter's toggleSelection, and lets the adapter enable
 * or disable all three views together.
 */
package dialog.multichoice;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import ir.valrovo.reader.R;

public final class MultiChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final MultiChoiceAdapter adapter;
    private final AppCompatCheckBox checkBox;
    private final TextView titleView;

    /**
     * @return The checkbox view for this item.
     */
    public final AppCompatCheckBox getCheckBox() {
        return this.checkBox;
    }

    public final TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Toggles the selection of the clicked item in the adapter.
     */
    @Override
    public void onClick(View view) {
        // A negative adapter position means the holder is no longer tied to an item, for example
        // during removal, so the click is dropped.
        if (this.getAdapterPosition() < 0) {
            return;
        }

        this.adapter.toggleSelection(this.getAdapterPosition());
    }

    public MultiChoiceViewHolder(View itemView, MultiChoiceAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        // The listener sits on the row rather than the checkbox, so a tap anywhere toggles it; the
        // checkbox then updates through the adapter's payload bind.
        itemView.setOnClickListener(this);
        this.checkBox = itemView.findViewById(R.id.md_control);
        this.titleView = itemView.findViewById(R.id.md_title);
    }

    /**
     * Disabling the row view as well stops it from firing click events, so disabled positions
     * cannot be toggled.
     */
    public final void setItemEnabled(boolean enabled) {
        itemView.setEnabled(enabled);
        this.checkBox.setEnabled(enabled);
        this.titleView.setEnabled(enabled);
    }
}
