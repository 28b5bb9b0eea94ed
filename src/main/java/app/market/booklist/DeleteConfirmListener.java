package app.market.booklist;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import app.book.LibraryDatabase;

import ir.valrovo.reader.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * OK of the delete dialog of a market row: deletes the installed book of the row (its holder is
 * the tag of the row's download label) and shows the row as not installed.
 */
class DeleteConfirmListener implements Function1<MaterialDialog, Unit> {
    private final View itemView;
    private final MarketBookListFragment.BookListAdapter adapter;

    DeleteConfirmListener(Object owner, View itemView, MarketBookListFragment.BookListAdapter adapter) {
        this.itemView = itemView;
        this.adapter = adapter;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        MarketBookListFragment.BookViewHolder holder = (MarketBookListFragment.BookViewHolder) itemView.findViewById(R.id.download_text).getTag();
        LibraryDatabase.getInstance().deleteBook(holder.book.bookId, Integer.parseInt(holder.book.bookNumber), true);
        holder.book.bookId = -1;
        holder.book.favorite = -1;
        adapter.notifyDataSetChanged();
        return Unit.INSTANCE;
    }
}
