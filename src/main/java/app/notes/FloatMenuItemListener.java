/*
 * Dispatches the popup menu of the floating text menu by item id. The web items pass a fixed URL
 * prefix to FloatOptionMenu.openUrlWithText. The search items pass the owner's selected text to an
 * activity or to the reader's search view. The report and edit-and-share items both hide the
 * options panel and open the comment view.
 */
package app.notes;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.valrovo.reader.engine.engine.search.SearchActivityAllBook;
import com.valrovo.search.OnlineSearchActivity;

import ir.valrovo.reader.R;

class FloatMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	final FloatOptionMenu owner;

	FloatMenuItemListener(FloatOptionMenu owner) {
		this.owner = owner;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// The checks are separate ifs rather than an else-if chain, and each compares against a
		// different menu id.
		if (item.getItemId() == R.id.float_option_search) {
			FloatOptionMenu.openUrlWithText(owner, "https://www.google.com/search?q=");
		}

		if (item.getItemId() == R.id.float_option_wiki) {
			FloatOptionMenu.openUrlWithText(owner, "https://fa.wikifeqh.ir/");
		}

        if (item.getItemId() == R.id.float_option_comment_send_report) {
            owner.showOptionsPanel(false, null);
            owner.updateCommentView(true, true, false);
        }

        if (item.getItemId() == R.id.float_option_translate) {
            FloatOptionMenu.openUrlWithText(owner, "https://translate.google.com/?sl=ar&tl=fa&op=translate&text=");
        }

        if (item.getItemId() == R.id.float_option_Search_in_valrovo) {
            String queryString = owner.getSelectedText();

            Intent intent = new Intent(owner.readerActivity, OnlineSearchActivity.class);
            intent.putExtra("default-query", queryString);
            owner.readerActivity.startActivity(intent);
        }

        if (item.getItemId() == R.id.float_option_Search_in_book) {

            String queryString = owner.getSelectedText();
            // setQuery with true also submits the query, so the in-book search starts at once.
            owner.readerActivity.searchView.setQuery(queryString, true);
        }

        if (item.getItemId() == R.id.float_option_Search_in_All_book) {

            String queryString = owner.getSelectedText();
            Intent intent = new Intent(owner.readerActivity, SearchActivityAllBook.class);
            intent.putExtra("q", queryString);
            owner.readerActivity.startActivity(intent);

        }

        if (item.getItemId() == R.id.float_option_edit_and_share) {

            owner.showOptionsPanel(false, null);
            owner.updateCommentView(true, true, false);

        }
		// Returning false reports the click as not consumed, even when a branch ran.
		return false;
	}
}
