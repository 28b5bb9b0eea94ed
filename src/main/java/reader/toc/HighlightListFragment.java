/*
 * Shows highlight rows joined with their book titles in a list, filtered by a type argument, an
 * optional book id, the user's color checks, a sort preference and live search text. buildQuery
 * assembles the SQL, and reloadList and the search listener run it and hand the cursor to
 * HighlightAdapter, which renders each row. The options menu and buildQuery share state through
 * the preferences "toc_sort_type" and "toc_checked_color", so prefs must be loaded in onCreate
 * before any query runs. Clicking a row either returns its position to the calling activity, when
 * a book id is set, or opens ReaderActivity.
 */
package reader.toc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.book.HighlightEntry;
import app.book.LibraryDatabase;
import app.book2.TextNormalizer;
import app.notes.BookOpener;
import app.reader.display.ReaderSettings;
import app.ui.TypefaceUtils;

import com.valrovo.reader.engine.engine.ReaderActivity;

import ir.valrovo.reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HighlightListFragment extends Fragment implements AdapterView.OnItemClickListener {


    private ListView listView;
    private SQLiteDatabase database;
    /**
     * Values 0 to 12 each pick a where clause in buildQuery. Only 0 and 2 also get the color-check
     * filter and keep the sort menu.
     */
    private int type;
    /**
     * 0 means all books. A nonzero id restricts the query, sends clicks back as an activity
     * result, and drops the book name from each row's reference.
     */
    private long bookId;
    private SharedPreferences prefs;
    /**
     * Assigned in onCreateOptionsMenu, and updateMenuState dereferences it, so that method must
     * run only after the menu exists.
     */
    private Menu menu;
    /**
     * Row _id to scroll to and flag with an icon. A value of 0 or less turns both off.
     */
    private long gotoHighlightId;



    /**
     * Syncs the check marks with the preferences, and only for types 0 and 2, the types whose menu
     * keeps these items. A sort value other than 0 or 1 leaves both sort items as they were.
     */
    private void updateMenuState() {
        if(type== 2 || type== 0) {
            MenuItem menuItemSortByTime = menu.findItem(R.id.menu_sort_by_time);
            MenuItem menuItemSortByPosition = menu.findItem(R.id.menu_sort_by_position);
            int sortBy = prefs.getInt("toc_sort_type", 0);
            if(sortBy==0) {
                menuItemSortByTime.setChecked(true);
                menuItemSortByPosition.setChecked(false);
            }

            if(sortBy==1) {
                menuItemSortByTime.setChecked(false);
                menuItemSortByPosition.setChecked(true);
            }

            Set<String> checkedColors = getCheckedColors();
            // All five are cleared first, so a color that was removed from the set ends up
            // unchecked.
            menu.findItem(R.id.menu_show_red).setChecked(false);
            menu.findItem(R.id.menu_show_orange).setChecked(false);
            menu.findItem(R.id.menu_show_yellow).setChecked(false);
            menu.findItem(R.id.menu_show_blue).setChecked(false);
            menu.findItem(R.id.menu_show_green).setChecked(false);

            // Keys "0" to "4" stand for red, orange, yellow, blue and green, the same mapping used
            // in buildQuery and onOptionsItemSelected.
            if(checkedColors.contains("0")) {
                menu.findItem(R.id.menu_show_red).setChecked(true);
            }
            if(checkedColors.contains("1")) {
                menu.findItem(R.id.menu_show_orange).setChecked(true);
            }
            if(checkedColors.contains("2")) {
                menu.findItem(R.id.menu_show_yellow).setChecked(true);
            }
            if(checkedColors.contains("3")) {
                menu.findItem(R.id.menu_show_blue).setChecked(true);
            }
            if(checkedColors.contains("4")) {
                menu.findItem(R.id.menu_show_green).setChecked(true);
            }
        }
    }

    /**
     * No bookId or gotoHighlight is stored, so onCreate reads 0 for both, which means all books
     * and no target row.
     */
    public static HighlightListFragment newInstance(int type) {
        HighlightListFragment fragment = new HighlightListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    public static HighlightListFragment newInstanceForHighlight(int type, long bookId, long gotoHighlightId) {
        HighlightListFragment fragment = new HighlightListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putLong("bookId", bookId);
        args.putLong("gotoHighlight", gotoHighlightId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parts are added in a fixed order: select, type filter, book filter, color OR group, the
     * caller's section, then order by. querySection must begin with "and", because it extends the
     * where clause. The adapter and onItemClick read columns by index (0 _id, 4 color, 6
     * description_text, 7 description_title, 8 note, 9 title, 10 page_in_book, 11 related_id), so
     * the select list must keep this order.
     */
    private String buildQuery(String querySection) {
        String query = "select a._id, a.book_id, start_index , end_index, color, block_number, a.description_text, a.description_title, note, b.title, page_in_book, related_id, ref from highlight a inner join books b on a.book_id=b._id ";
        switch (type) {
            case 0:
                query += " where a.note not null and a.note!=''";
                break;

            case 1:
                query += " where a.start_index=a.end_index";
                break;
            case 2:
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index";
                break;

            case 3:
                // The color is compared with the resolved integer of the color resource, so a row
                // matches only if it stored exactly that value.
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index and a.color = " + getActivity().getResources().getColor(R.color.red);
                break;

            case 4:
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index and a.color = " + getActivity().getResources().getColor(R.color.yellow);
                break;

            case 5:
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index and a.color = " + getActivity().getResources().getColor(R.color.orange);
                break;

            case 6:
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index and a.color = " + getActivity().getResources().getColor(R.color.blue);
                break;

            case 7:
                query += " where (a.note isnull or a.note=='') and a.start_index!=a.end_index and a.color = " + getActivity().getResources().getColor(R.color.green);
                break;

            case 8:
                query += " where a.note not null and a.note!='' and a.color = " + getActivity().getResources().getColor(R.color.red);
                break;

            case 9:
                query += " where a.note not null and a.note!=''  and a.color = " + getActivity().getResources().getColor(R.color.yellow);
                break;

            case 10:
                query += " where a.note not null and a.note!=''  and a.color = " + getActivity().getResources().getColor(R.color.orange);
                break;

            case 11:
                query += " where a.note not null and a.note!=''  and a.color = " + getActivity().getResources().getColor(R.color.blue);
                break;

            case 12:
                query += " where a.note not null and a.note!=''  and a.color = " + getActivity().getResources().getColor(R.color.green);
                break;
        }

        // Appended with "and", so it relies on the where clause added by the switch above.
        if(bookId!=0) {
            query += " and a.book_id = "+bookId;
        }

        // For example, the set {"0","3"} with type 2 adds " and (a.color = <red> OR a.color =
        // <blue>) ".
        Set<String> checkedColors = getCheckedColors();
        List<String> colorSel = new ArrayList<>();
        if (checkedColors.contains("0")) { //red
            colorSel.add("a.color = "+ getActivity().getResources().getColor(R.color.red));
        }

        if (checkedColors.contains("1")) { //orange
            colorSel.add("a.color = "+ getActivity().getResources().getColor(R.color.orange));
        }

        if (checkedColors.contains("2")) { //yellow
            colorSel.add("a.color = "+ getActivity().getResources().getColor(R.color.yellow));
        }

        if(checkedColors.contains("3")) { //blue
            colorSel.add("a.color = "+ getActivity().getResources().getColor(R.color.blue));
        }

        if(checkedColors.contains("4")) { //green
            colorSel.add("a.color = "+ getActivity().getResources().getColor(R.color.green));
        }

        // An empty set adds no condition, so unchecking every color shows all rows rather than
        // none.
        if(colorSel.size()>0 && (type== 2 ||
                type== 0)) {
            query += " and ("+TextUtils.join(" OR ", colorSel)+") ";
        }

        // Comes before order by so that the search condition stays inside the where clause.
        query+=" "+querySection;


        // 0 sorts newest first by _id, and 1 sorts by book, block and start index. Any other value
        // adds no ordering.
        int sortType = prefs.getInt("toc_sort_type", 0);
        if(sortType==0) {
            query+=" order by a._id desc";
        } else if(sortType==1) {
            query+=" order by a.book_id, a.block_number, a.start_index";
        }

        return query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first because getCheckedColors and buildQuery read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments must be non-null, so the fragment has to be created through one of the
        // factory methods.
        type = getArguments().getInt("type");
        bookId = getArguments().getLong("bookId");
        gotoHighlightId = getArguments().getLong("gotoHighlight");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.toc_menu, menu);
        // Requires the host to be an AppCompatActivity with a support action bar. Otherwise the
        // cast or getThemedContext fails.
        SearchView sv = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        sv.setQueryHint(getActivity().getString(R.string.search_in_list));
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The four placeholders are bound in order to the description title, description
                // text, book title and note.
                String query = buildQuery(" and ( a.description_title like ? or a.description_text like ? or b.title like ? or  a.note like ? )");

                // The text is normalized and then wrapped in % wildcards. Empty text gives '%%',
                // which matches any row where at least one of the four columns is non-null.
                newText = TextNormalizer.normalizeArabicLetters(newText);
                final Cursor cursor = database.rawQuery(query, new String[] {"%"+newText+"%", "%"+newText+"%", "%"+newText+"%", "%"+newText+"%"});
                if (cursor != null) {
                    // Ties each new cursor's lifecycle to the activity, since a new cursor is
                    // created on every keystroke and none is closed here.
                    getActivity().startManagingCursor(cursor);
                }

                listView.setAdapter(new HighlightAdapter(cursor, getActivity(), type, bookId, gotoHighlightId));
                // Set again along with the new adapter so that clicks on the filtered list are
                // handled.
                listView.setOnItemClickListener(HighlightListFragment.this);
                return true;
            }
        });
        menu.findItem(R.id.menu_search).setActionView(sv);
        // Removes the sort item for every type except 0 and 2, matching the types handled in
        // updateMenuState.
        if(type!=2 &&
                type!=0 ) {
            menu.removeItem(R.id.menu_sort);
        }

        // Must follow the assignment of this.menu above.
        updateMenuState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_general_highlight_list, container, false);
        listView = v.findViewById(R.id.listView1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        // Opened before reloadList, which queries it.
        database = LibraryDatabase.getInstanceWithContext(getActivity()).getReadableDatabase();

        listView.setOnItemClickListener(this);
        reloadList();
        // Deferred with post so that the selection applies after the list is laid out. It reruns
        // the same query without search, so the row index matches the adapter position. If the
        // target is the third row, i reaches 2 and setSelection(2) is called.
        listView.post(new Runnable() {
            @Override
            public void run() {
                String query = buildQuery("");
                final Cursor cursor = database.rawQuery(query, null);
                if(cursor!=null && cursor.moveToFirst()) {
                    if(gotoHighlightId >0) {
                        int i = 0;
                        do {
                            if(cursor.getLong(0)== gotoHighlightId) {
                                listView.setSelection(i);
                                break;
                            }
                            i++;
                        } while(cursor.moveToNext());
                    }
                }
                // Closed here because this cursor is not handed to the activity for management.
                if(cursor!=null)
                    cursor.close();
            }
        });
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                            long id) {
        // A nonzero book id means the position goes back to the caller through setResult and the
        // activity finishes. Otherwise ReaderActivity is started for the entry's book.
        if(this.bookId != 0) {

            // getItem moves the shared cursor to pos and returns it, so HighlightEntry and
            // getLong(11), the related_id, read the clicked row.
            Cursor cursor = (Cursor) adapterView.getAdapter().getItem(pos);
            HighlightEntry highlightEntry = new HighlightEntry(cursor);
            Intent intent = new Intent();
            intent.putExtra("type_nav", type);
            intent.putExtra("type", "highlight");
            intent.putExtra("blockNumber", highlightEntry.getBlockNumber());
            intent.putExtra("startIndex", highlightEntry.getStartIndex());
            intent.putExtra("relatedId", cursor.getLong(11));
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            Cursor cursor = (Cursor) adapterView.getAdapter().getItem(pos);
            HighlightEntry entry = new HighlightEntry(cursor);
            Intent readerActivity = new Intent(getActivity(), ReaderActivity.class);
            readerActivity.putExtra("type_nav", type);
            readerActivity.putExtra("bookid", (long) entry.getBookId());
            readerActivity.putExtra("blockNumber", entry.getBlockNumber());
            readerActivity.putExtra("startIndex", entry.getStartIndex());
            readerActivity.putExtra("relatedId", cursor.getLong(11));
            BookOpener.getInstance(getActivity()).startIntentNewTask(readerActivity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_show_red:
            case R.id.menu_show_orange:
            case R.id.menu_show_yellow:
            case R.id.menu_show_blue:
            case R.id.menu_show_green:

                // Maps the clicked item to the same "0" to "4" keys that getCheckedColors stores.
                String id = "";
                if(item.getItemId()==R.id.menu_show_red) {
                    id = "0";
                } else if(item.getItemId()==R.id.menu_show_orange) {
                    id = "1";
                } else if(item.getItemId()==R.id.menu_show_yellow) {
                    id = "2";
                } else if(item.getItemId()==R.id.menu_show_blue) {
                    id = "3";
                } else  {
                    id = "4";
                }

                // copy, so the changed set is really written back to the preferences
                Set<String> checkedColors = new HashSet<>(getCheckedColors());

                // Toggles the color, so a second tap on the same item unchecks it.
                if(checkedColors.contains(id)) {
                    checkedColors.remove(id);
                } else {
                    checkedColors.add(id);
                }

                // commit writes synchronously, so reloadList below already sees the new set.
                boolean result = prefs.edit().putStringSet("toc_checked_color", checkedColors).commit();
                id = TextUtils.join(", ", checkedColors);
                System.out.println("### join = "+id);
                updateMenuState();
                reloadList();
                break;
            case R.id.menu_sort_by_position:
                // The sort changes take the same path as the colors: store, refresh check marks,
                // then requery.
                result = prefs.edit().putInt("toc_sort_type", 1).commit();
                updateMenuState();
                reloadList();
                break;

            case R.id.menu_sort_by_time:
                result = prefs.edit().putInt("toc_sort_type", 0).commit();
                updateMenuState();
                reloadList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the stored set, or on first use stores and returns all five keys, so by default
     * every color is checked. The stored set should not be modified in place, which is why
     * onOptionsItemSelected copies it.
     */
    Set<String> getCheckedColors() {

        Set<String> checkedColor = prefs.getStringSet("toc_checked_color", null);
        if (checkedColor==null) {
            checkedColor = new HashSet<String>();
            checkedColor.add("0");
            checkedColor.add("1");
            checkedColor.add("2");
            checkedColor.add("3");
            checkedColor.add("4");
            prefs.edit().putStringSet("toc_checked_color", checkedColor).commit();
        }

        return checkedColor;
    }

    /**
     * Backed by a single cursor whose position is shared, and getItem and getView each move it
     * before reading.
     */
    static class HighlightAdapter extends BaseAdapter {
        private Cursor _cursor;
        private Context _context;
        private int type;
        private long bookId;
        private long gotoHighlightId;

        public HighlightAdapter(Cursor cursor, Context context, int type, long bookId, long gotoHighlightId) {
            this._cursor = cursor;
            this._context = context;
            this.type = type;
            this.bookId = bookId;
            this.gotoHighlightId = gotoHighlightId;
            LibraryDatabase.getInstance().getBookById(bookId);

        }

        @Override
        public int getCount() {
            // Returns 0 for a null or empty cursor. The move to the first row is harmless, because
            // getView repositions the cursor for each row.
            if(_cursor != null && _cursor.moveToFirst()) {
                return _cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int pos) {
            // Returns the cursor itself rather than a copy, so a caller must read the row before
            // anything moves the cursor again.
            _cursor.moveToPosition(pos);
            return _cursor;
        }

        @Override
        public long getItemId(int position) {
            // Always 0, so callers identify rows by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Child views are cached in tags keyed by their ids and set up once per inflation.
            // Recycled views skip this block.
            if(view==null) {
                LayoutInflater li = LayoutInflater.from(_context);
                view = li.inflate(R.layout.search_item, null, false);
                TextView textView = view.findViewById(R.id.textView11);
                TextView tv2 = view.findViewById(R.id.textView2);
                ImageView flag = view.findViewById(R.id.flag);
                // The flag is always tinted red, and its visibility is set per row below.
                flag.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                tv2.setVisibility(View.VISIBLE);
                TypefaceUtils.applyTypeface(textView, 0);
                TypefaceUtils.applyTypeface(tv2, 0);

                RelativeLayout ref = view.findViewById(R.id.relativeLayout);
                view.setTag(R.id.textView11, textView);
                view.setTag(R.id.textView2, tv2);
                view.setTag(R.id.relativeLayout, ref);
                view.setTag(R.id.flag, flag);

                ReaderSettings.applyFontToView(textView);
                ReaderSettings.applyFontToView(tv2);

                // Runs only when the view is first inflated, so a recycled view is not shrunk
                // again.
                tv2.setTextSize((float)(tv2.getTextSize()*0.8));

            }

            TextView tv1 = (TextView) view.getTag(R.id.textView11);
            TextView tv2 = (TextView) view.getTag(R.id.textView2);
            RelativeLayout refLayout = (RelativeLayout)view.getTag(R.id.relativeLayout);
            ImageView flag = (ImageView)view.getTag(R.id.flag);
            Cursor cursor = _cursor;
            cursor.moveToPosition(position);

            // Marks only the row whose _id equals the target id.
            if(this.gotoHighlightId>0 && cursor.getLong(0)==this.gotoHighlightId) {
                flag.setVisibility(View.VISIBLE);
            } else {
                flag.setVisibility(View.GONE);
            }


            // Every type except 1 paints the row with its stored color from column 4. The type is
            // fixed per adapter, so recycled views stay consistent.
            if(type== 2 || type== 3 ||
                    type== 5 || type== 4 ||
                    type== 7 || type== 6 ||
                    type== 0 || type== 8 ||
                    type== 10 || type== 9 ||
                    type== 12 || type== 11) {
                refLayout.setBackgroundColor(cursor.getInt(4));
            }

            // Each run of '#' in the description text becomes a single space.
            String selectedText = cursor.getString(6).replaceAll("#+", " ");
            String noteText = cursor.getString(8);
            String parentTitle = cursor.getString(7);
            String pageInBook = cursor.getString(10);
            String bookName = cursor.getString(9);
            // These are the types whose queries require a non-empty note.
            boolean isNote = (type== 0 || type== 8 ||
                            type== 10 || type== 9 ||
                            type== 12 || type== 11);
            String color = "#212121";
            if(type== 0) {
                color = "#696969";
            }

            Context ctx = _context;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Uses the saved multi-select choices, or the array resource defaults if none were
            // ever saved. Below, only the three *_highlight flags shape the reference.
            Set<String> _displayOptions = prefs.getStringSet("shareWithRefMulti", null);
            String[] defsArray = ctx.getResources().getStringArray(R.array.share_with_ref_multi_defaults);
            List<String> displayOptions = Arrays.asList(defsArray);
            if(_displayOptions!=null) {
                displayOptions  = new ArrayList<>(_displayOptions);
            }

            boolean showBookName = displayOptions.contains("book_name");
            boolean showPageNumber = displayOptions.contains("book_page");
            boolean showChapterTitle = displayOptions.contains("section_title");
            boolean showSiteName = displayOptions.contains("valrovo.ir");
            boolean showAddress = displayOptions.contains("address\u0640in\u0640beginning");
            boolean showBookNameHighlight = displayOptions.contains("book_name_highlight");
            boolean showPageNumberHighlight = displayOptions.contains("book_page_highlight");
            boolean showChapterTitleHighlight =  displayOptions.contains("section_title_highlight");

            // The order is page, chapter title, then book name, with the book name added only when
            // all books are listed. Page "12" and title "Intro" give "[12 - Intro]".
            List<String> refArray  = new ArrayList<String>();

            if(!TextUtils.isEmpty(pageInBook) && showPageNumberHighlight) {
                refArray.add(pageInBook);
            }

            if(!TextUtils.isEmpty(parentTitle) && showChapterTitleHighlight) {
                refArray.add(parentTitle);
            }

            if(bookId ==0 && showBookNameHighlight) {
                refArray.add(bookName);
            }

            String ref = refArray.size()>0?"["+TextUtils.join(" - ", refArray)+"]":"";

            // Plain highlights show the text followed by the reference. Notes and type 1 rows show
            // the note above a gray excerpt. tv2 stays hidden in both cases.
            if(type!= 1 && !isNote) {
                // Line breaks become <br/> because Html.fromHtml treats raw newlines as plain
                // whitespace.
                tv1.setText(Html.fromHtml("<font color='"+color+"'> "+selectedText.trim().replaceAll("[\\r\\n]+", "<br/>")+"</font> <small><font color='gray'> "+ref+"</font></small>"));
                tv2.setVisibility(View.GONE);

            } else {
                tv1.setText(Html.fromHtml("<font color='#262A2C'>"+noteText+"</font><br/><small><font color='gray'> "+selectedText.trim().replaceAll("[\\r\\n]+", "<br/>")+"... "+ref+"</font></small>"));
                tv2.setVisibility(View.GONE);

            }

            return view;
        }
    }

    /**
     * Requeries with no search section, so any active search filter is dropped. It is called on
     * view creation and after every menu change.
     */
    public void reloadList() {
        String query = buildQuery("");
        final Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            getActivity().startManagingCursor(cursor);
        }

        listView.setAdapter(new HighlightAdapter(cursor, getActivity(), type, bookId, gotoHighlightId));
    }
}
