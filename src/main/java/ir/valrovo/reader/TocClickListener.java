/*
 * Opens a book when a table-of-contents view is clicked. The view's tag is an index into entries,
 * each entry is an int array, and its first element is passed to BookOpener.openBook.
 */
package ir.valrovo.reader;

import android.view.View;

import app.booklist.BookOpener;

import java.util.ArrayList;

class TocClickListener implements View.OnClickListener {

    final ScrollingActivity activity;
    final ArrayList entries;

    TocClickListener(ScrollingActivity activity, ArrayList entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer within the range of entries; a null tag fails when it is
        // unboxed.
        Integer pos = (Integer) v.getTag();
        int[] book = (int[]) entries.get(pos);
        BookOpener.openBook(activity, book[0]);
    }
}
