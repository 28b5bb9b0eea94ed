/*
 * Handles a tap on one highlight color in the floating menu. It saves the color as the last used
 * one, refreshes the menu's color views through applyColors, and then either recolors the menu's
 * existing annotations or creates new highlights for the current selection. Finally it asks
 * SyncManager to sync SyncTable. The owner supplies all shared state: zoomLevel, preferences,
 * annotations, selectedItems and readerActivity.
 */
package app.notes;

import android.view.View;

import app.book.HighlightEntry;
import app.book.LibraryDatabase;
import app.sync.SyncManager;
import app.sync.SyncTable;

import com.valrovo.reader.engine.engine.ReaderAdapter;

import java.util.List;

class ColorClickListener implements View.OnClickListener {
	final FloatOptionMenu owner;
	final int colorValue;
	final int tapMode;
	final int tapValue;

	ColorClickListener(FloatOptionMenu owner, int colorValue, int tapMode, int tapValue) {
		this.owner = owner;
		this.colorValue = colorValue;
		this.tapMode = tapMode;
		this.tapValue = tapValue;
	}

	@Override
	public void onClick(View v) {

        // Above a zoom level of 30 the tap does nothing at all, not even saving the color.
        if (owner.zoomLevel > 30) {
            return;
        }
        owner.preferences.edit().putInt("reader_action_mode_last_color", colorValue).commit();
		FloatOptionMenu.applyColors(owner, this.tapMode, this.tapValue, owner.colorWrapper);

        LibraryDatabase db;
        ReaderAdapter adapter;

        if (owner.annotations == null) {

            db = LibraryDatabase.getInstanceWithContext(owner.readerActivity);
            adapter = (ReaderAdapter) owner.readerActivity.contentList.getAdapter();
            long id = -1;

            // With no selected items, no highlight rows are written here, and the color goes to
            // applyColorToPage with a null first argument.
            if (owner.selectedItems.size() == 0) {
                owner.readerActivity.applyColorToPage(null, colorValue, false);
            } else {

                List<HighlightEntry> entries = owner.collectAnnotations();
                for (HighlightEntry entry : entries) {
                    entry.setColor(colorValue);
                    long _id = db.insertHighlight(entry, false);
                    entry.setId(_id);

                    // The related id is fetched once, after the first insert, so every entry of
                    // the batch shares it. For example, three entries get three row ids but one
                    // related id.
                    if (id == -1) {
                        id = db.nextRelatedId();
                    }
                    entry.setRelatedId(id);
                    db.updateHighlight(entry, false);
                    adapter.addHighlight(entry);
                }

            }
            adapter.notifyDataSetChanged();
            adapter.refreshSelection();
            owner.readerActivity.refreshPage(0);
        } else {

			FloatOptionMenu.applyColorToAnnotations(owner, colorValue);
        }

        SyncManager.getInstance().syncClass(SyncTable.class.getName());
    }
}
