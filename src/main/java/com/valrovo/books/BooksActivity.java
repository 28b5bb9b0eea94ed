/*
 * Hosts the shelf fragment and serves as the hub to the app's other screens. onCreate connects the
 * sync status views, adds the shelf only on a fresh start, and starts the first-run language
 * choice; the clipboard share setup runs again on every resume. The menu combines R.menu.books,
 * the account items and two download manager entries that carry their own intents. Selected items
 * go to AccountMenu first, then to the fixed ids here.
 */
package com.valrovo.books;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valrovo.market.MarketActivity;
import com.valrovo.net.download.DownloadManagerV2Activity;
import com.valrovo.note.NotesActivity;
import com.valrovo.reader.gui.view.DownloadManagerActivity;
import com.valrovo.search.AppSearchActivity;

import app.account.AccountMenu;
import app.reader.ui.FileImporter;
import app.sync.SyncManager;
import app.ui.AppSetupUtils;
import ir.valrovo.reader.R;
import reader.toc.HighlightListActivity;

/**
 * The launcher: the shelf of the user's books, and a menu that leads to every other screen.
 */
public class BooksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        SyncManager.getInstance().setStatusViews(findViewById(R.id.sync_status_bar), findViewById(R.id.sync_status_text));
        // After recreation the fragment manager restores the shelf by itself, so adding it again
        // would stack a second one. commitNow attaches it before onCreate returns.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.books_container, new BookListDragableFragment()).commitNow();
        AppSetupUtils.chooseLanguageOnFirstRun(this).subscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Placed in onResume so the setup repeats each time the screen comes back to the front.
        AppSetupUtils.setupClipboardShare(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.books, menu);
        AccountMenu.addItems(menu);
        // These items carry intents and have no branch below: when onOptionsItemSelected does not
        // handle them, the menu starts the attached activity.
        menu.add(R.string.download_management).setIntent(new Intent(this, DownloadManagerV2Activity.class));
        menu.add(R.string.dl_downloads_legacy).setIntent(new Intent(this, DownloadManagerActivity.class));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Account items get the first chance; an id that AccountMenu handles goes no further.
        if (AccountMenu.onItem(this, id)) return true;
        if (id == R.id.menu_changes) {
            new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(AppSetupUtils.loadChangelog(this)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        if (id == R.id.menu_notes) {
            startActivity(new Intent(this, NotesActivity.class));
            return true;
        }
        if (id == R.id.menu_highlights) {
            startActivity(new Intent(this, HighlightListActivity.class));
            return true;
        }
        if (id == R.id.menu_import_books) {
            new FileImporter(this).startScan();
            return true;
        }
        if (id == R.id.menu_market) {
            startActivity(new Intent(this, MarketActivity.class));
            return true;
        }
        if (id == R.id.menu_search_library) {
            startActivity(new Intent(this, AppSearchActivity.class));
            return true;
        }
        // Unknown ids, including the intent items, go to super.
        return super.onOptionsItemSelected(item);
    }
}
