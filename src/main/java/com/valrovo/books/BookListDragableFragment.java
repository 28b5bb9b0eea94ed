/*
 * Shows the library's books in a RecyclerView and keeps them current. reload rebuilds the shared
 * items list from LibraryDatabase and the saved list options, and it runs when the view is built,
 * after LibraryDatabase observer updates (posted to the main thread and merged), and on two app
 * broadcasts. Dragging goes from ItemTouchHelper through DragCallback: each step calls moveItem,
 * and the end of the gesture calls dropItem, which saves the new order once. onDestroyView undoes
 * the registrations and nulls list, so a late reload does nothing. The menu opens the options
 * dialog, makes a backup, lists backups to restore, or scans storage for books to import.
 */
package com.valrovo.books;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import app.book.BookEntry;
import app.book.LibraryDatabase;
import app.book.RestoreClickListener;
import app.book2.BookScanner;
import app.booklist.BookListOptionsDialog;
import ir.valrovo.reader.R;

/**
 * The shelf: the installed books from LibraryDatabase as a grid, a list or a thin list, in the
 * order and columns chosen in BookListOptionsDialog. In "by_user" order a long press drags a book
 * to a new place (BookEntry.reorderBooks). Its menu backs up and restores the library and imports
 * unpacked book folders.
 */
public class BookListDragableFragment extends Fragment implements Observer {

    /**
     * One book of the shelf.
     */
    public static class BookItem {
        public BookEntry book;

        public BookItem(BookEntry book) {
            this.book = book;
        }
    }

    /**
     * The adapter gets this same list instance, so reload clears and refills it rather than
     * replacing it; a new list would leave the adapter drawing the old one.
     */
    public final ArrayList<BookItem> items = new ArrayList<>();
    BookListAdapter adapter;
    private RecyclerView list;
    private View empty;
    private String order;
    /**
     * -1 means no drag is in progress. dragFrom is set on the first step of a drag and kept;
     * dragTo follows every step.
     */
    private int dragFrom = -1, dragTo = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a reload that is still pending
     * before another is posted.
     */
    private final Runnable reloadTask = this::reload;

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may call reload
     * directly.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_shelf, container, false);
        list = v.findViewById(R.id.shelf_list);
        empty = v.findViewById(R.id.shelf_empty);
        adapter = new BookListAdapter(this, items);
        list.setAdapter(adapter);
        new ItemTouchHelper(new DragCallback()).attachToRecyclerView(list);
        // list is already set here, so the null guard in reload passes and the first content is
        // drawn before any change is reported.
        reload();
        LibraryDatabase.getInstance().addObserver(this);
        IntentFilter filter = new IntentFilter("com.valrovo.action_change_book_list");
        filter.addAction("com.valrovo.action_network_library_updated");
        // On API 33 and up the receiver is registered as not exported, so broadcasts sent by other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33)
            requireContext().registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            requireContext().registerReceiver(changeReceiver, filter);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Undoes each registration made in onCreateView, drops a reload that is still queued, and
        // nulls list so that anything arriving late returns early in reload.
        LibraryDatabase.getInstance().removeObserver(this);
        requireContext().unregisterReceiver(changeReceiver);
        handler.removeCallbacks(reloadTask);
        list = null;
        super.onDestroyView();
    }

    /**
     * LibraryDatabase reports added, changed and deleted books, possibly from another thread.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Removing and then posting merges a burst of updates into one reload on the main thread,
        // where the views may be touched.
        handler.removeCallbacks(reloadTask);
        handler.post(reloadTask);
    }

    /**
     * Reads the list options and the books again.
     */
    public void reload() {
        // list is null before onCreateView and after onDestroyView; in either case there is
        // nothing to draw.
        if (list == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        int showMode = prefs.getInt("book_list_show_mode", 0);
        String[] columns = getResources().getStringArray(R.array.db_column_counts);
        // The stored value is an index into db_column_counts, clamped to the last entry. For
        // example, with four entries and a stored 9, min(9, 3) picks entry 3.
        int column = Integer.parseInt(columns[Math.min(prefs.getInt("book_list_mode_column_count", 0), columns.length - 1)]);
        order = prefs.getString("book_filter_order_type", "by_user");
        // by_read_time sorts by last_read_time descending and by_download by _id descending.
        // Anything else, by_user included, sorts by user_order descending.
        String orderBy = "by_read_time".equals(order) ? "last_read_time desc" : "by_download".equals(order) ? "_id desc" : "user_order desc";

        BookEntry[] books = LibraryDatabase.getInstance().queryBooks(orderBy);
        items.clear();
        // A null result is treated as an empty library.
        if (books != null)
            for (BookEntry book : books)
                items.add(new BookItem(book));
        adapter.showMode = showMode;
        // Mode 0 is a grid with the chosen column count; any other mode is a single-column linear
        // list. The layout manager is replaced on every reload so that a change of mode takes
        // effect.
        list.setLayoutManager(showMode == 0 ? new GridLayoutManager(requireContext(), column) : new LinearLayoutManager(requireContext()));
        adapter.notifyDataSetChanged();
        // The empty view shows only when there are no books, and the list shows otherwise.
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A drag step: the book at from now shows at to.
     */
    public void moveItem(int from, int to) {
        // Only the first step of a drag records its start. For steps 2→3 and then 3→4, dragFrom
        // stays 2 and dragTo ends at 4.
        if (dragFrom == -1)
            dragFrom = from;
        dragTo = to;
        // Remove, then insert at to, so items matches what notifyItemMoved tells the adapter and
        // later positions stay in step with the screen.
        items.add(to, items.remove(from));
        adapter.notifyItemMoved(from, to);
    }

    /**
     * The drop: the shelf order of the books between the start and the end of the drag is saved.
     */
    public void dropItem() {
        // No save happens if nothing moved or if the book came back to its start. For steps 2→3
        // and then 3→2, dragFrom and dragTo are both 2, so nothing is written.
        if (dragFrom != -1 && dragFrom != dragTo)
            BookEntry.reorderBooks(items, dragFrom, dragTo);
        // Reset so that the next drag records a fresh start.
        dragFrom = dragTo = -1;
    }

    /**
     * Dragging is allowed only in by_user order, whose sort column is user_order; the other orders
     * sort on other columns. The drag_type_book preference must also be 0.
     */
    private boolean canDrag() {
        return "by_user".equals(order)
                && PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("drag_type_book", 0) == 0;
    }

    class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int dirs = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            // All four directions let grid items move across rows as well as columns. The swipe
            // flags are 0, so onSwiped never fires.
            return makeMovementFlags(canDrag() ? dirs : 0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move was applied, so it keeps sending steps
            // from the new position.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // clearView runs when the gesture ends, which makes it the drop point where the order
            // is saved.
            dropItem();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.book_shelf, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.shelf_list_options) {
            new BookListOptionsDialog(requireActivity()).showOptionsDialog(0);
        } else if (id == R.id.shelf_backup) {
            backup();
        } else if (id == R.id.shelf_restore) {
            showBackups();
        } else if (id == R.id.shelf_import) {
            importBooks(Environment.getExternalStorageDirectory());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void backup() {
        try {
            LibraryDatabase.backupDatabase();
            // On success the message names the valrovo-backups folder. On failure the IOException
            // message is shown as it is.
            Toast.makeText(requireContext(), getString(R.string.db_backup_done, backupFolder()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static String backupFolder() {
        return Environment.getExternalStorageDirectory() + "/valrovo-backups";
    }

    /**
     * Lists valrovo-backups; the chosen backup is restored (RestoreClickListener) and the shelf
     * reads the restored library.
     */
    private void showBackups() {
        String folder = backupFolder();
        // File.list gives null when the folder is missing or cannot be read; null and empty both
        // lead to the no-backups message.
        String[] files = new File(folder).list();
        if (files == null || files.length == 0) {
            Toast.makeText(requireContext(), getString(R.string.db_no_backups, folder), Toast.LENGTH_LONG).show();
            return;
        }
        // Sorted by name so the dialog lists the backups in name order.
        Arrays.sort(files);
        MaterialDialog dialog = new MaterialDialog(requireActivity(), ModalDialog.INSTANCE);
        dialog.title(R.string.db_restore, null);
        // The file names are the list items, and RestoreClickListener gets the same array together
        // with the folder and handler, so a chosen entry can be matched back to its file.
        DialogListExtKt.listItems(dialog, null, Arrays.asList((CharSequence[]) files), null, true,
                new RestoreClickListener(files, requireActivity(), folder, handler));
        dialog.show();
    }

    /**
     * Finds unpacked book folders under root (BookScanner) and adds them to the library.
     */
    public void importBooks(File root) {
        final BookScanner scanner = new BookScanner();
        // The application context is taken now because the scan callbacks may run after the
        // fragment is detached, and requireContext would throw then.
        final Context context = requireContext().getApplicationContext();
        scanner.scan(root, foundBooks -> {
            Toast.makeText(context, context.getString(R.string.db_import_found, foundBooks.size()), Toast.LENGTH_SHORT).show();
            // process starts only once scan has delivered the books it found; each progress call
            // shows a toast with the count, the total and the title.
            scanner.process(foundBooks, (progress, total, bookTitle) ->
                    Toast.makeText(context, context.getString(R.string.db_import_done, progress, total, bookTitle), Toast.LENGTH_SHORT).show());
        });
    }
}
