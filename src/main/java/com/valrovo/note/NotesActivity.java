package com.valrovo.note;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The notes screen (issue 9 gives it its pages); AppSetupUtils.setupClipboardShare starts it.
 */
public class NotesActivity extends AppCompatActivity {
}
