/*
 * Binds published-note items to RecyclerView rows and sends taps back through an optional
 * NoteListCallbacks. onCreateViewHolder inflates a row binding into a NoteViewHolder.
 * onBindViewHolder fills the title, numbered preview, tag chips and author line, then attaches
 * NoteItemClickListener and TagClickListener objects that call the static onNoteClick,
 * onAuthorClick and onTagClick methods. Those methods forward to the callback only when it is
 * non-null. The list is held by reference, and setItems replaces it without notifying the
 * RecyclerView.
 */
package app.notelist;

import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;

import ir.valrovo.reader.databinding.NoteItemBinding;

import com.valrovo.note.PublishedNoteListFragment.PublishedNoteItem;
import com.google.android.flexbox.FlexboxLayout;

import ir.valrovo.reader.R;

import java.util.ArrayList;

public final class NoteListAdapter extends RecyclerView.Adapter {
    /**
     * May be null, in which case each click forwarder drops the event.
     */
    private final NoteListCallbacks callback;
    private ArrayList<PublishedNoteItem> items;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Only the reference changes, so the caller must call one of the adapter's notify methods
     * before the RecyclerView shows the new rows.
     */
    public final void setItems(ArrayList<PublishedNoteItem> arrayList) {
        this.items = arrayList;
    }

    public NoteListAdapter(ArrayList<PublishedNoteItem> arrayList, NoteListCallbacks noteListCallbacks) {
        this.items = arrayList;
        this.callback = noteListCallbacks;
    }

    /**
     * Called by TagClickListener; the clicked view is not used.
     */
    public static void onTagClick(NoteListAdapter noteListAdapter, String tag, View view) {
        NoteListCallbacks callback = noteListAdapter.callback;
        if (callback != null) {
            callback.onTagClick(tag);
        }
    }

    public static void onNoteClick(NoteListAdapter noteListAdapter, PublishedNoteItem publishedNoteItem, View view) {
        NoteListCallbacks callback = noteListAdapter.callback;
        if (callback != null) {
            callback.onNoteClick(publishedNoteItem);
        }
    }

    public static void onAuthorClick(NoteListAdapter noteListAdapter, PublishedNoteItem publishedNoteItem, View view) {
        NoteListCallbacks callback = noteListAdapter.callback;
        if (callback != null) {
            callback.onAuthorClick(publishedNoteItem);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NoteViewHolder noteViewHolder = (NoteViewHolder) viewHolder;
        PublishedNoteItem publishedNoteItem = this.items.get(position);
        noteViewHolder.getTitleView().setText(publishedNoteItem.getTitle());
        // A null or empty title hides the title view; otherwise the view is shown with the text
        // set above.
        noteViewHolder.getTitleView().setVisibility(TextUtils.isEmpty(publishedNoteItem.getTitle()) ? View.GONE : View.VISIBLE);
        TextView descView = noteViewHolder.getDescView();
        // Rows are numbered from one: position 2 gives the prefix "3-".
        StringBuilder append = new StringBuilder().append(position + 1).append('-');

        String preview = publishedNoteItem.getPreview();
        // In the preview, em tags become red font tags and newlines become spaces; the text is
        // trimmed, given the prefix and a trailing "...", and parsed as HTML. At position 0, "a
        // <em>b</em>\nc " becomes "1-a <font color='red'>b</font> c...", with b shown in red. A
        // null preview gives "1-...".
        descView.setText(Html.fromHtml(append.append(StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.replace(preview == null ? "" : preview, "<em>", "<font color='red'>", false), "</em>", "</font>", false), "\n", " ", false)).toString()).append("...").toString()));
        // A recycled holder still carries the previous item's chips, so they are removed before
        // new ones are added.
        noteViewHolder.getTagsContainer().removeAllViews();
        // getTags must not return null, or the loop throws.
        for (String tagStr : publishedNoteItem.getTags()) {
            TextView textView = new TextView(noteViewHolder.getTitleView().getContext());
            textView.setText(tagStr == null ? null : StringsKt.trim(tagStr).toString());
            // setBreakStrategy exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= 23) {
                textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            }
            textView.setMaxLines(1);
            textView.setBackground(ContextCompat.getDrawable(noteViewHolder.getTitleView().getContext(), R.drawable.tag_radus_border));
            ViewGroup.MarginLayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sizes are given in dp, converted to pixels and truncated: at density 2.0 the margins
            // become 2px and the padding 20px by 6px.
            int horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, noteViewHolder.getTitleView().getContext().getResources().getDisplayMetrics());
            int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, noteViewHolder.getTitleView().getContext().getResources().getDisplayMetrics());
            int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, noteViewHolder.getTitleView().getContext().getResources().getDisplayMetrics());
            int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, noteViewHolder.getTitleView().getContext().getResources().getDisplayMetrics());
            layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            textView.setLayoutParams(layoutParams);
            textView.setClickable(true);
            noteViewHolder.getTagsContainer().addView(textView);
            // The listener gets the untrimmed tag, so the callback may receive spaces that the
            // chip does not show.
            textView.setOnClickListener(new TagClickListener(this, tagStr));
        }
        // Clicks on the whole row report a note click (kind 0), while clicks on the username line
        // report an author click (kind 1).
        noteViewHolder.getBackView().setOnClickListener(new NoteItemClickListener(this, publishedNoteItem, 0));
        // Username and date are joined as HTML, which puts the date on a second, smaller line.
        noteViewHolder.getUsernameView().setText(Html.fromHtml(publishedNoteItem.getUsername() + "<br/><small>" + publishedNoteItem.getDate() + "</small>"));
        noteViewHolder.getUsernameView().setOnClickListener(new NoteItemClickListener(this, publishedNoteItem, 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToParent is false because the RecyclerView adds the row itself.
        NoteItemBinding noteItemBinding = NoteItemBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        return new NoteViewHolder(noteItemBinding);
    }

    /**
     * Keeps the row's child views taken from the binding, so binding a row needs no further
     * lookups.
     */
    public final class NoteViewHolder extends RecyclerView.ViewHolder {
        private final TextView descView;
        private final View backView;
        private final FlexboxLayout tagsContainer;
        private final TextView titleView;
        private final TextView usernameView;

        public NoteViewHolder(NoteItemBinding noteItemBinding) {
            super(noteItemBinding.getRoot());

            titleView = noteItemBinding.title;
            descView = noteItemBinding.desc;
            usernameView = noteItemBinding.username;
            backView = noteItemBinding.back;
            tagsContainer = noteItemBinding.tagsContainer;
        }

        public final View getBackView() {
            return this.backView;
        }

        public final TextView getDescView() {
            return this.descView;
        }

        public final FlexboxLayout getTagsContainer() {
            return this.tagsContainer;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getUsernameView() {
            return this.usernameView;
        }

        @Override
        public String toString() {
            // The debug text includes the current description.
            return super.toString() + " '" + this.descView.getText() + "'";
        }
    }
}
