package app.notes;

import com.valrovo.note.Note;

import com.google.common.base.Function;

class NoteToEntryMapper implements Function {
	@Override
	public Object apply(Object item) {
		final Note note = (Note) item;
		// Maps a Note to a kind 0 entry. The long id is narrowed to int.
		FloatOptionMenu.ListItem entry = new FloatOptionMenu.ListItem((int) note.id, 0, note.text);
		return entry;
	}
}
