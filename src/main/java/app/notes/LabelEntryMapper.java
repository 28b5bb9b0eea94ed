package app.notes;

import com.valrovo.note.Note;

import com.google.common.base.Function;

class LabelEntryMapper implements Function {

	/**
	 * The argument is not stored. The mapping matches LabelToEntryMapper.
	 */
	LabelEntryMapper(FilterTextWatcher filterTextWatcher) {
		super();
	}

	@Override
	public Object apply(Object a) {
		final Note note = (Note) a;
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem(note.id, 1, FloatOptionMenu.buildNoteText(note));
		return entry;
	}
}
