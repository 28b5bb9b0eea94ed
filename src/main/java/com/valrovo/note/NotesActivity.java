package com.valrovo.note;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The notes screen. Only the page callback the network library list implements is written here
 * (market area); the screen itself belongs to the notes area.
 */
public class NotesActivity extends AppCompatActivity {

    /** A page that reloads its library on request. */
    public interface NotesCallback {
        void refreshLibrary();

        boolean isLoading();
    }
}
