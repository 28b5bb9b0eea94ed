/*
 * Binds each BookItem of the fragment's list to a shelf row: the texts, cover visibility, the
 * favourite checkbox, and the rename and delete buttons. The list is kept by reference rather than
 * copied, so getItemCount and binding always read its current contents. showMode is read at every
 * bind, so a change shows only on rows bound afterwards. Favourite and delete actions write
 * straight to LibraryDatabase, and rename hands the typed text to an ActionDispatcher built for
 * the holder and item.
 */
package com.valrovo.books;

import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;

import java.util.List;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.booklist.ActionDispatcher;
import app.notes.BookOpener;
import ir.valrovo.reader.R;

/**
 * The rows of the shelf. showMode 0 and 1 show the cover; 2 (thin list) shows title and author
 * only. A tap opens the book in the reader.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.ViewHolder> {

    /**
     * Looks up the row's views once per inflated row, so rebinding a recycled row does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        final TextView authorView;
        final ImageView coverView;
        final CheckBox favoriteView;
        final Button renameView;
        final Button deleteView;

        ViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.shelf_title);
            authorView = v.findViewById(R.id.shelf_author);
            coverView = v.findViewById(R.id.shelf_cover);
            favoriteView = v.findViewById(R.id.shelf_favorite);
            renameView = v.findViewById(R.id.shelf_rename);
            deleteView = v.findViewById(R.id.shelf_delete);
        }
    }

    private final List<BookListDragableFragment.BookItem> items;
    private final BookListDragableFragment fragment;
    /**
     * Values handled are 0, 1 and 2. Any other value acts like 1: the author and cover show and
     * the actions are laid out side by side.
     */
    int showMode;

    public BookListAdapter(BookListDragableFragment fragment, List<BookListDragableFragment.BookItem> items) {
        this.fragment = fragment;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_shelf, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final BookListDragableFragment.BookItem item = items.get(position);
        final BookEntry book = item.book;
        holder.titleView.setText(book.title);
        holder.authorView.setText(book.author);
        holder.authorView.setVisibility(showMode == 2 ? View.GONE : View.VISIBLE);
        // The cover is also hidden when the book's picture is missing, so the decode below runs
        // only for covers that are shown.
        holder.coverView.setVisibility(showMode == 2 || book.isPicMissing() ? View.GONE : View.VISIBLE);
        // A grid cell is too narrow for the three actions side by side: there they stack.
        ((LinearLayout) holder.deleteView.getParent()).setOrientation(showMode == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (holder.coverView.getVisibility() == View.VISIBLE)
            holder.coverView.setImageBitmap(BitmapFactory.decodeFile(book.getPicPath()));

        // Every handler is replaced at each bind because a recycled row may have held another
        // book; this one opens the book by its local id.
        holder.itemView.setOnClickListener(v ->
                BookOpener.getInstance(fragment.requireActivity()).openBookNewTask(book.id, true));

        // Must come before setChecked. Otherwise the listener left from the row's previous book
        // would fire: a row reused from book 12 for book 40 would call setBookFavorite("12", ...)
        // with book 40's state.
        holder.favoriteView.setOnCheckedChangeListener(null);
        holder.favoriteView.setChecked(LibraryDatabase.getInstance().isBookFavorite(book.bookNumber + ""));
        holder.favoriteView.setOnCheckedChangeListener((button, checked) ->
                LibraryDatabase.getInstance().setBookFavorite(book.bookNumber + "", checked));

        holder.renameView.setOnClickListener(v -> {
            MaterialDialog dialog = new MaterialDialog(v.getContext(), ModalDialog.INSTANCE);
            // Prefills the field with the current title. The entered text goes to the
            // ActionDispatcher callback, and the positive button passes no callback of its own.
            DialogInputExtKt.input(dialog, null, null, book.title, null, InputType.TYPE_CLASS_TEXT, null, true, false,
                    new ActionDispatcher(holder, item));
            dialog.positiveButton(R.string.db_rename, null, null);
            dialog.negativeButton(android.R.string.cancel, null, null);
            dialog.show();
        });

        holder.deleteView.setOnClickListener(v -> {
            MaterialDialog dialog = new MaterialDialog(v.getContext(), ModalDialog.INSTANCE);
            dialog.message(R.string.db_delete_book, null, null);
            // The positive-button callback is a Kotlin function returning Unit, so the Java lambda
            // returns null. Deletion happens only on this button.
            dialog.positiveButton(R.string.db_delete, null, d -> {
                LibraryDatabase.getInstance().deleteBook(book.id, book.bookNumber, true);
                return null;
            });
            dialog.negativeButton(android.R.string.cancel, null, null);
            dialog.show();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
