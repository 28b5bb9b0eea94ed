package app.notes;

import com.valrovo.note.Note2;

import com.google.common.base.Function;

class NoteToEntryMapper implements Function {
	@Override
	public Object apply(Object a) {
		final Note2 note = (Note2) a;
		// Maps a Note2 to a kind 0 entry. The long id is narrowed to int.
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem((int) note.id, 0, note.text);
		return entry;
	}
}
