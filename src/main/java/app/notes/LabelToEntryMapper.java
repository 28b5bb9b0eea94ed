package app.notes;

import com.valrovo.note.Label;

import com.google.common.base.Function;

class LabelToEntryMapper implements Function {
	@Override
	public Object apply(Object item) {
		final Label label = (Label) item;
		// Maps a Label to a kind 1 entry that shows its built display text.
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem(label.id, 1, FloatOptionMenu.buildLabelText(label));
		return entry;
	}
}
