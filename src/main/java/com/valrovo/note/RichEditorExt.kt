package com.valrovo.note

import jp.wasabeef.richeditor.RichEditor

/** Lets the user edit the text, or shows it read-only. */
fun RichEditor.setEditable(editable: Boolean) {
    setInputEnabled(editable)
}

/** Runs r once the editor's page has loaded (at once when it has); see NoteHelper.setupEditor. */
fun RichEditor.onReady(r: Runnable) {
    NoteHelper.onReady(this, r)
}
