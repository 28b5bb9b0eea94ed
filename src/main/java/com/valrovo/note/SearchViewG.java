/*
 * Provides a search bar widget built from an inflated layout that holds a text field, a clear
 * button and a search button, all reporting to one SearchListener. The constructor looks up the
 * three child views, then attaches the click, editor-action and text-change handlers. After that,
 * each edit reaches onQueryChanged and toggles the clear button. The search button and the
 * keyboard search action reach onSearchSubmitted, and the clear button empties the field and then
 * calls clear. Events raised before setSearchCallback is called are dropped.
 */
package com.valrovo.note;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.valrovo.reader.R;

import kotlin.jvm.internal.Intrinsics;

public final class SearchViewG extends RelativeLayout {
    private View clearView;
    /**
     * The only receiver of events. It stays null until setSearchCallback is called, and each
     * dispatch site checks for null and skips the call in that case.
     */
    private SearchListener searchCallback;
    private View searchButton;
    private EditText searchInput;

    /** Shows the clear button while there is text and reports every change to the callback. */
    private final class QueryWatcher implements TextWatcher {
        QueryWatcher() {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        /**
         * Runs on every edit, including the setText calls in onClearClick and setSearchText, so
         * those also update the clear button and reach onQueryChanged.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // A null sequence counts as empty, so the clear button is hidden.
            if ((charSequence != null ? charSequence.length() : 0) > 0) {
                View view = SearchViewG.this.clearView;
                if (view == null) {
                    // throwUninitializedPropertyAccessException always throws, so the throw null
                    // after it is never reached; the same pair recurs wherever a field is read.
                    Intrinsics.throwUninitializedPropertyAccessException("clear");
                    throw null;
                }
                view.setVisibility(View.VISIBLE);
            } else {
                View view2 = SearchViewG.this.clearView;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("clear");
                    throw null;
                }
                view2.setVisibility(View.GONE);
            }
            SearchListener searchListener = SearchViewG.this.searchCallback;
            if (searchListener != null) {
                searchListener.onQueryChanged(String.valueOf(charSequence));
            }
        }
    }

    /**
     * Callbacks for the widget's owner: clear follows a tap on the clear button, onQueryChanged
     * follows each text change, and onSearchSubmitted carries the text when a search is requested.
     */
    public interface SearchListener {
        void clear();

        void onQueryChanged(String str);

        void onSearchSubmitted(String str);
    }

    /**
     * Both arguments must be non-null, so the view can only be built with attributes, as when
     * inflated from XML; a null argument makes checkNotNullParameter throw.
     */
    public SearchViewG(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributeSet, "attrs");
        // Inflates the layout with this view as parent, so the ids looked up below are its
        // children. Each lookup must find a view or checkNotNullExpressionValue throws.
        RelativeLayout.inflate(context, R.layout.search_view_g, this);
        View findViewById = findViewById(R.id.clear);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById<View>(R.id.clear)");
        this.clearView = findViewById;
        View findViewById2 = findViewById(R.id.search);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById<View>(R.id.search)");
        this.searchButton = findViewById2;
        View findViewById3 = findViewById(R.id.search_input);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById<EditText>(R.id.search_input)");
        this.searchInput = (EditText) findViewById3;
        View view = this.clearView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("clear");
            throw null;
        }
        // Handlers are attached only after all three fields are assigned, because each handler
        // reads them.
        view.setOnClickListener(v -> onClearClick(this, v));
        View view2 = this.searchButton;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("button");
            throw null;
        }
        view2.setOnClickListener(v -> onSearchClick(this, context, v));
        EditText editText = this.searchInput;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
        editText.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(this, textView, actionId, keyEvent));
        EditText editText2 = this.searchInput;
        if (editText2 != null) {
            editText2.addTextChangedListener(new QueryWatcher());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
    }

    /**
     * setText("") fires the QueryWatcher first, so the listener receives onQueryChanged("") and
     * the clear button is hidden before clear() is called.
     */
    public static void onClearClick(SearchViewG searchViewG, View view) {
        Intrinsics.checkNotNullParameter(searchViewG, "this$0");
        EditText editText = searchViewG.searchInput;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
        editText.setText("");
        SearchListener searchListener = searchViewG.searchCallback;
        if (searchListener != null) {
            searchListener.clear();
        }
    }

    /**
     * Empty text shows a short toast and calls nothing. Otherwise the current text goes to
     * onSearchSubmitted, or nowhere if no listener is set.
     */
    public static void onSearchClick(SearchViewG searchViewG, Context context, View view) {
        Intrinsics.checkNotNullParameter(searchViewG, "this$0");
        Intrinsics.checkNotNullParameter(context, "$context");
        EditText editText = searchViewG.searchInput;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        } else if (TextUtils.isEmpty(editText.getText().toString())) {
            Toast.makeText(context, "متن جستجو خالی است!", Toast.LENGTH_SHORT).show();
        } else {
            SearchListener searchListener = searchViewG.searchCallback;
            if (searchListener == null) {
                return;
            }
            EditText editText2 = searchViewG.searchInput;
            if (editText2 != null) {
                searchListener.onSearchSubmitted(editText2.getText().toString());
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("input");
                throw null;
            }
        }
    }

    /**
     * Returns true for every action, so the field consumes them all, and only IME_ACTION_SEARCH
     * submits. Unlike onSearchClick it makes no emptiness check, so an empty string can reach
     * onSearchSubmitted.
     */
    public static boolean onEditorAction(SearchViewG searchViewG, TextView textView, int actionId, KeyEvent keyEvent) {
        Intrinsics.checkNotNullParameter(searchViewG, "this$0");
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return true;
        }
        SearchListener searchListener = searchViewG.searchCallback;
        if (searchListener == null) {
            return true;
        }
        EditText editText = searchViewG.searchInput;
        if (editText != null) {
            searchListener.onSearchSubmitted(editText.getText().toString());
            return true;
        }
        Intrinsics.throwUninitializedPropertyAccessException("input");
        throw null;
    }

    public final String getSearchText() {
        EditText editText = this.searchInput;
        if (editText != null) {
            return editText.getText().toString();
        }
        Intrinsics.throwUninitializedPropertyAccessException("input");
        throw null;
    }

    /**
     * Replaces any earlier listener, since only one is held at a time.
     */
    public final void setSearchCallback(SearchListener searchCallback) {
        Intrinsics.checkNotNullParameter(searchCallback, "callback");
        this.searchCallback = searchCallback;
    }

    /**
     * The new text passes through the QueryWatcher, so the listener also receives
     * onQueryChanged(s) and the clear button follows s.
     */
    public final void setSearchText(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        EditText editText = this.searchInput;
        if (editText != null) {
            editText.setText(s);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("input");
            throw null;
        }
    }
}
