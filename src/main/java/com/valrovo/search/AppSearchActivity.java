/*
 * Search screen that hosts a MarketBookListFragment in query mode, sends submitted queries to it
 * and shows the fragment's result count. The fragment is built from the extras only on first
 * launch. After recreation the restored fragment is looked up instead, and in both cases it is
 * given this activity as its count listener.
 */
package com.valrovo.search;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import app.dialog.DialogUtils;
import app.market.booklist.MarketBookListFragment;

import ir.valrovo.reader.R;

/**
 * Searches the catalogue: installed matches first, then the rest (MarketBookListFragment's query
 * mode); extra is_from_local, optional extra query.
 */
public class AppSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, MarketBookListFragment.CountListener {
    private MarketBookListFragment fragment;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_search);
        countText = findViewById(R.id.search_count);
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        String query = getIntent().getStringExtra("query");
        // On recreation the fragment manager has already restored the fragment, so creating
        // another would add a duplicate.
        if (savedInstanceState == null) {
            // A missing query extra becomes an empty string.
            fragment = MarketBookListFragment.newQueryInstance(query == null ? "" : query, getIntent().getBooleanExtra("is_from_local", false));
            getSupportFragmentManager().beginTransaction().replace(R.id.search_results, fragment).commitNow();
        } else {
            fragment = (MarketBookListFragment) getSupportFragmentManager().findFragmentById(R.id.search_results);
        }
        // Runs in both branches, so a restored fragment also reports counts to this new activity
        // instance.
        fragment.setCountListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fragment.setQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling, so the fragment sees
        // a query only on submit.
        return false;
    }

    @Override
    public void onCountChanged(int count) {
        countText.setText(getString(R.string.count) + " " + DialogUtils.formatCount(count, getResources().getConfiguration().locale.getLanguage()));
    }
}
