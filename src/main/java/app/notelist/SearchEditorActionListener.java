/*
 * Forwards editor actions from a text field to SearchViewG's static handler.
 */
package app.notelist;

import android.view.KeyEvent;
import android.widget.TextView;

import com.valrovo.note.SearchViewG;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchViewG searchView;

    public SearchEditorActionListener(SearchViewG searchViewG) {
        this.searchView = searchViewG;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        SearchViewG.onEditorAction(this.searchView, textView, actionId, keyEvent);
        // Returning true marks every action as consumed, whatever the handler did.
        return true;
    }
}
