/*
 * Hosts a PublishedNoteListFragment in a container built in code and passes the intent's
 * default-query extra to it as the default_query argument.
 */
package com.valrovo.search;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.valrovo.note.PublishedNoteListFragment;

import ir.valrovo.reader.R;

/**
 * Searches the published notes for extra default-query: hosts PublishedNoteListFragment with it
 * as the fragment's default_query.
 */
public class OnlineSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment manager find this container again and restore the fragment into
        // it after recreation.
        container.setId(R.id.online_search_container);
        setContentView(container);
        // Only on first creation; after recreation the restored fragment is kept as it is.
        if (savedInstanceState == null) {
            PublishedNoteListFragment fragment = new PublishedNoteListFragment();
            Bundle args = new Bundle();
            // The extra key uses a hyphen and the argument key an underscore; a missing extra is
            // stored as null.
            args.putString("default_query", getIntent().getStringExtra("default-query"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.online_search_container, fragment).commitNow();
        }
    }
}
