package com.valrovo.market;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.market.booklist.MarketBookListFragment;

/**
 * The network library: a topic (extras path and title), or the installed books of a topic (extra
 * innerInstalledBook); without extras the top of the catalogue.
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
}
