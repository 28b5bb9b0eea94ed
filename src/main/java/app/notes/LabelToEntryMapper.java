package app.notes;

import com.valrovo.note.Note;

import com.google.common.base.Function;

class LabelToEntryMapper implements Function {
	@Override
	public Object apply(Object a) {
		final Note note = (Note) a;
		// Maps a label Note to a kind 1 entry that shows its built display text.
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem(note.id, 1, FloatOptionMenu.buildNoteText(note));
		return entry;
	}
}
