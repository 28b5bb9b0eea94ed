package com.valrovo.market;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.market.booklist.MarketBookListFragment;
import com.valrovo.note.NotesActivity;
import ir.valrovo.reader.R;

/**
 * The network library: a topic (extras path and title), or the installed books of a topic (extra
 * innerInstalledBook); without extras the top of the catalogue. Its menu fetches the catalogue
 * again through the page's refreshLibrary.
 */
public class MarketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String inner = getIntent().getStringExtra("innerInstalledBook");
            CharSequence title = getIntent().getCharSequenceExtra("title");
            Fragment fragment = inner != null ? MarketBookListFragment.newInnerBookInstance(inner)
                    : MarketBookListFragment.newBookListInstance(getIntent().getStringExtra("path"), title == null ? null : title.toString(), false);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.market, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NotesActivity.NotesCallback page = (NotesActivity.NotesCallback) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (item.getItemId() == R.id.menu_update_library) {
            if (!page.isLoading())
                page.refreshLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
