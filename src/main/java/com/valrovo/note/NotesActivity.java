package com.valrovo.note;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import ir.valrovo.reader.R;

/**
 * The notes screen: the user's own notes (NoteFragment) and the published notes, one tab each.
 * AppSetupUtils.setupClipboardShare starts it with ACTION_SEND and extra "copied_text", which
 * becomes a new note.
 */
public class NotesActivity extends AppCompatActivity {

    /** A page of the notes screen. */
    public interface NotesPage {
        boolean hasMoreItems();
    }

    /** A page that may take the back key for itself (true when it did). */
    public interface BackPressHandler {
        boolean onBackPressed();
    }

    /** A page over the library. */
    public interface NotesCallback {
        void refreshLibrary();

        boolean isLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        setTitle(R.string.notes_title);
        TabLayout tabs = findViewById(R.id.notes_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.notes_mine));
        tabs.addTab(tabs.newTab().setText(R.string.notes_published));
        // Opened for a book (extra bookNumber): a further page, shown first, lists that book's audio.
        if (getIntent().hasExtra("bookNumber"))
            tabs.addTab(tabs.newTab().setText(R.string.audio_title), true);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if (savedInstanceState == null) {
            showPage(tabs.getSelectedTabPosition());
        }
    }

    private void showPage(int position) {
        Fragment page;
        if (position == 0) {
            Intent intent = getIntent();
            page = NoteFragment.newInstance(Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra("copied_text") : null);
            intent.setAction(null);
        } else {
            page = position == 2 ? new app.audio.AudioListFragment() : new PublishedNoteListFragment();
            Bundle args = new Bundle();
            args.putInt("column-count", 1);
            args.putInt("bookNumber", getIntent().getIntExtra("bookNumber", 0));
            page.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.notes_page, page).commitNow();
    }

    @Override
    public void onBackPressed() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.notes_page);
        if (page instanceof BackPressHandler && ((BackPressHandler) page).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
