/*
 * Maps each Label to a kind 1 ListItem with the label's id and the text from
 * FloatOptionMenu.buildLabelText.
 */
package app.notes;

import com.valrovo.note.Label;

import com.google.common.base.Function;

class LabelEntryMapper implements Function {

	LabelEntryMapper(FilterTextWatcher filterTextWatcher) {
		super();
	}

	@Override
	public Object apply(Object item) {
		final Label label = (Label) item;
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem(label.id, 1, FloatOptionMenu.buildLabelText(label));
		return entry;
	}
}
