package com.valrovo.books;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.AppSetupUtils;
import ir.valrovo.reader.R;

/**
 * The launcher: the shelf of the user's books, and a menu that leads to every other screen.
 */
public class BooksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        app.sync.SyncManager.getInstance().setStatusViews(findViewById(R.id.sync_status_bar), findViewById(R.id.sync_status_text));
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.books_container, new BookListDragableFragment()).commitNow();
        AppSetupUtils.chooseLanguageOnFirstRun(this).subscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSetupUtils.setupClipboardShare(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.books, menu);
        app.account.AccountMenu.addItems(menu);
        menu.add(R.string.download_management).setIntent(new Intent(this, com.valrovo.net.download.DownloadManagerV2Activity.class));
        menu.add(R.string.dl_downloads_legacy).setIntent(new Intent(this, com.valrovo.reader.gui.view.DownloadManagerActivity.class));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (app.account.AccountMenu.onItem(this, id)) return true;
        if (id == R.id.menu_changes) {
            new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(AppSetupUtils.loadChangelog(this)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        if (id == R.id.menu_notes) {
            startActivity(new Intent(this, com.valrovo.note.NotesActivity.class));
            return true;
        }
        if (id == R.id.menu_highlights) {
            startActivity(new Intent(this, reader.toc.HighlightListActivity.class));
            return true;
        }
        if (id == R.id.menu_import_books) {
            new app.reader.ui.FileImporter(this).startScan();
            return true;
        }
        if (id == R.id.menu_market) {
            startActivity(new Intent(this, com.valrovo.market.MarketActivity.class));
            return true;
        }
        if (id == R.id.menu_search_library) {
            startActivity(new Intent(this, com.valrovo.search.AppSearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
