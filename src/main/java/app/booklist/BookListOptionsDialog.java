/*
 * Shows a modal options dialog for the book list (contentType 0) or the notes list. It covers
 * display mode, grid column count, sort order and, for notes, drag behaviour, all kept in default
 * shared preferences. Display mode and column count are committed the moment they are picked;
 * order and drag mode are written only when OK runs saveOptions through DeferredCallback.
 * saveOptions compares the values captured at opening with the stored ones and broadcasts a
 * list-change intent whose extras say what changed. applyShowMode redraws the highlight and the
 * dependent sections after each change.
 */
package app.booklist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.ModalDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;

import kotlin.Unit;

import ir.valrovo.reader.R;

import java.util.Arrays;

public class BookListOptionsDialog {

    /**
     * Each index matches getOrderIndex and the order radios: 0 read time, 1 user, 2 download. The
     * string at that index is what gets stored.
     */
    public final String[] orderValues = new String[]{
            "by_read_time",
            "by_user",
            "by_download"
    };
    private final SharedPreferences prefs;
    /**
     * These keys are chosen per contentType on each showOptionsDialog call and stay null until
     * then, so saveOptions and the listeners need that call first.
     */
    private String orderPrefKey;
    private String showModePrefKey;
    private String columnCountPrefKey;
    private String dragPrefKey;
    private RadioGroup orderGroup;
    private RadioButton orderReadTimeRadio;
    private RadioButton orderUserRadio;
    private RadioButton orderDownloadRadio;
    private FrameLayout gridLayout, listLayout, thinListLayout;
    private RadioGroup dragModeGroup;
    private RadioButton dragItemsRadio;
    private RadioButton dragLabelsRadio;
    private RadioButton dragNothingsRadio;
    private Spinner columnCountSpinner;
    private LinearLayout columnCountLayout;
    private View dragTitleView;
    private Activity activity;


    /**
     * 0 means books, and only 1 enables the drag section.
     */
    private int contentType;

    public BookListOptionsDialog(Activity activity) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.activity = activity;
    }

    public void showOptionsDialog(int contentType) {
        this.contentType = contentType;
        // Any contentType other than 0 uses the note keys, but the drag key is the note key only
        // for exactly 1.
        orderPrefKey = contentType == 0 ? "book_filter_order_type" : "note_filter_order_type";
        showModePrefKey = contentType == 0 ? "book_list_show_mode" : "note_list_show_mode";
        columnCountPrefKey = contentType == 0 ? "book_list_mode_column_count" : "note_list_mode_column_count";

        dragPrefKey = contentType == 1 ? "drag_type_note" : "drag_type_book";

        // Captured at opening and handed to DeferredCallback, so saveOptions can detect changes
        // even though the picks below are committed immediately.
        final int showMode = prefs.getInt(showModePrefKey, 0);
        int columnCount = prefs.getInt(columnCountPrefKey, 0);
        String order = prefs.getString(orderPrefKey, null);
        // A missing or empty order defaults to sorting by user.
        if (TextUtils.isEmpty(order))
            order = "by_user";

        MaterialDialog dialog = new MaterialDialog(activity, ModalDialog.INSTANCE);
        dialog.positiveButton(android.R.string.ok, null, new DeferredCallback(this, showMode, columnCount, order));
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View v = inflater.inflate(R.layout.dialog_book_list_options, null);
        DialogCustomViewExtKt.customView(dialog, null, v, true, false, true, true);

        final View.OnClickListener showModeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the tapped tile to 0 grid, 1 list or 2 thin list, and commits at once,
                // before OK is pressed.
                int showMode = view.getId() == R.id.book_list_show_mode_grid ? 0 : view.getId() == R.id.book_list_show_mode_list ? 1 : 2;
                prefs.edit().putInt(showModePrefKey, showMode).commit();
                applyShowMode(showMode);
            }
        };

        this.gridLayout = v.findViewById(R.id.book_list_show_mode_grid);
        this.listLayout = v.findViewById(R.id.book_list_show_mode_list);
        this.thinListLayout = v.findViewById(R.id.book_list_show_mode_list_thin);
        this.columnCountLayout = v.findViewById(R.id.column_count_layout);

        this.dragModeGroup = v.findViewById(R.id.drag_mode_radio_group);
        this.columnCountSpinner = v.findViewById(R.id.column_count_spinner);
        this.thinListLayout = v.findViewById(R.id.book_list_show_mode_list_thin);

        orderGroup = v.findViewById(R.id.radio);

        orderReadTimeRadio = v.findViewById(R.id.book_list_order_by_read_time);
        orderUserRadio = v.findViewById(R.id.book_list_order_by_user);
        orderDownloadRadio = v.findViewById(R.id.book_list_order_by_download);

        dragTitleView = v.findViewById(R.id.drag_title);
        dragItemsRadio = v.findViewById(R.id.drag_items);
        dragLabelsRadio = v.findViewById(R.id.drag_labels);
        dragNothingsRadio = v.findViewById(R.id.drag_nothings);

        orderDownloadRadio.setText(contentType == 0 ? R.string.book_list_order_by_download : R.string.note_list_order_by_download);
        this.gridLayout.setOnClickListener(showModeListener);
        this.listLayout.setOnClickListener(showModeListener);
        this.thinListLayout.setOnClickListener(showModeListener);

        columnCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position itself is stored as the column-count value, committed
                // immediately.
                prefs.edit().putInt(columnCountPrefKey, position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final int showModeType = prefs.getInt(showModePrefKey, 0);
        // Restored from the same preference, which holds a spinner index.
        columnCountSpinner.setSelection(prefs.getInt(columnCountPrefKey, 0));

        // indexOf returns -1 for an unknown stored string, which leaves no order radio checked;
        // getOrderIndex then reports 2.
        int orderType = Arrays.asList(orderValues).indexOf(order);
        if (orderType == 0) orderReadTimeRadio.setChecked(true);
        if (orderType == 1) orderUserRadio.setChecked(true);
        if (orderType == 2) orderDownloadRadio.setChecked(true);

        // Values outside 0 to 2 leave no drag radio checked, and saveOptions then stores 2.
        int dragType = prefs.getInt(dragPrefKey, 0);
        if (dragType == 0) dragItemsRadio.setChecked(true);
        if (dragType == 1) dragLabelsRadio.setChecked(true);
        if (dragType == 2) dragNothingsRadio.setChecked(true);

        // Runs after the radios are set because it reads the checked order to decide whether the
        // drag options show.
        applyShowMode(showModeType);

        dialog.show();

        // Registered after the initial setChecked calls, so only user changes fire it. It
        // refreshes drag visibility for the newly chosen order.
        orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                final int showModeType = prefs.getInt(showModePrefKey, 0);
                applyShowMode(showModeType);
            }
        });

    }

    private int getOrderIndex() {
        // Any id other than the first two, including -1 when nothing is checked, maps to 2.
        int checkedRadioButtonId = orderGroup.getCheckedRadioButtonId();
        return checkedRadioButtonId == R.id.book_list_order_by_read_time ? 0 : checkedRadioButtonId == R.id.book_list_order_by_user ? 1 : 2;
    }

    /**
     * The views must already be bound by showOptionsDialog. Any showMode other than 0 or 1
     * highlights the thin list.
     */
    private void applyShowMode(int showMode) {
        FrameLayout selectedListLayout;

        if (showMode == 0) {
            selectedListLayout = gridLayout;
        } else if (showMode == 1) {
            selectedListLayout = listLayout;
        } else {
            selectedListLayout = thinListLayout;
        }

        TypedValue tv = new TypedValue();
        // Every tile is reset to the theme's selectable background, and then only the selected one
        // is painted green.
        this.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);

        this.gridLayout.setBackgroundResource(tv.resourceId);
        this.listLayout.setBackgroundResource(tv.resourceId);
        this.thinListLayout.setBackgroundResource(tv.resourceId);
        selectedListLayout.setBackgroundColor(this.activity.getResources().getColor(R.color.green_indicator));
        this.columnCountLayout.setVisibility(showMode == 0 ? View.VISIBLE : View.GONE);

        int orderIndex = getOrderIndex();

        // Drag options appear only for notes (contentType 1) sorted by user (order index 1).
        dragModeGroup.setVisibility(contentType == 1 && orderIndex == 1 ? View.VISIBLE : View.GONE);
        dragTitleView.setVisibility(contentType == 1 && orderIndex == 1 ? View.VISIBLE : View.GONE);
        this.columnCountLayout.setVisibility(showMode == 0
                ? View.VISIBLE : View.GONE
        );
    }


    /**
     * Runs when OK is pressed. It writes order and drag mode, then reads back display mode and
     * column count, which were committed earlier. Example: the dialog opens in grid (0) and the
     * user taps list, so the preference now holds 1 and change_show is true. Picking read time
     * over a stored by_user makes change_order true. Returns null as the Unit result.
     */
    public static Unit saveOptions(BookListOptionsDialog bookListOptionsDialog, int showMode, int columnCount, String previousOrder, MaterialDialog dialog) {
        int orderIndex = bookListOptionsDialog.getOrderIndex();
        bookListOptionsDialog.prefs.edit().putString(bookListOptionsDialog.orderPrefKey, bookListOptionsDialog.orderValues[orderIndex]).commit();
        int checkedRadioButtonId = bookListOptionsDialog.dragModeGroup.getCheckedRadioButtonId();
        // Maps the drag radio to a number: items 0, labels 1, and anything else, including nothing
        // checked, 2.
        bookListOptionsDialog.prefs.edit().putInt(bookListOptionsDialog.dragPrefKey, checkedRadioButtonId == bookListOptionsDialog.dragItemsRadio.getId() ? 0 : checkedRadioButtonId == bookListOptionsDialog.dragLabelsRadio.getId() ? 1 : 2).commit();
        int prevShowMode = bookListOptionsDialog.prefs.getInt(bookListOptionsDialog.showModePrefKey, 0);
        int prevColumnCount = bookListOptionsDialog.prefs.getInt(bookListOptionsDialog.columnCountPrefKey, 0);
        // The broadcast action depends on contentType: the book-list action for 0, the notes
        // action otherwise.
        Intent intent = new Intent(bookListOptionsDialog.contentType == 0 ? "com.valrovo.action_change_book_list" : "com.valrovo.action_change_notes");
        intent.putExtra("change_show", showMode != prevShowMode || columnCount != prevColumnCount);
        intent.putExtra("change_order", !bookListOptionsDialog.orderValues[orderIndex].equals(previousOrder));
        bookListOptionsDialog.activity.sendBroadcast(intent);
        return null;
    }

}
