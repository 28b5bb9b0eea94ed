package com.valrovo.reader.engine.engine;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.book.BookEntry;
import app.book.HighlightEntry;
import app.book.LibraryDatabase;
import app.reader.display.ReaderSettings;

import ir.valrovo.reader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader's rows: one block of the book's text each, with its highlights drawn as background
 * colours (only what the selection menu uses besides).
 */
public class ReaderAdapter extends BaseAdapter {
    private final ReaderActivity activity;
    private final BookEntry book;
    private final List<String> blocks;
    private final Map<Integer, List<HighlightEntry>> highlights = new HashMap<>();

    public ReaderAdapter(ReaderActivity activity, BookEntry book, List<String> blocks) {
        this.activity = activity;
        this.book = book;
        this.blocks = blocks;
    }

    /** The highlights of a block, read from the database the first time. */
    public List<HighlightEntry> getHighlights(int block) {
        List<HighlightEntry> list = highlights.get(block);
        if (list == null) {
            list = new ArrayList<>();
            HighlightEntry[] stored = LibraryDatabase.getInstance().getHighlightsInBlock(book.id, block);
            if (stored != null) {
                for (HighlightEntry entry : stored) {
                    list.add(entry);
                }
            }
            highlights.put(block, list);
        }
        return list;
    }

    public void addHighlight(HighlightEntry entry) {
        getHighlights(entry.getBlockNumber()).add(entry);
    }

    /** Forgets the highlights read so far, so the next draw reads them again. */
    public void reload() {
        highlights.clear();
        notifyDataSetChanged();
    }

    /** Ends the current selection: the menu forgets it and hides. */
    public void refreshSelection() {
        activity.floatOptionMenu.clearSelection();
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public Object getItem(int position) {
        return blocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView text = (TextView) view;
        if (text == null) {
            text = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_block, parent, false);
            ReaderSettings.applyFontToView(text);
            text.setTextColor(activity.theme.fontColor);
            text.setLineSpacing(0, activity.settings.getLineSpace());
        }
        String block = blocks.get(position);
        SpannableString spannable = new SpannableString(block);
        for (HighlightEntry entry : getHighlights(position)) {
            int start = Math.max(0, Math.min(entry.getStartIndex(), block.length()));
            int end = Math.max(start, Math.min(entry.getEndIndex(), block.length()));
            spannable.setSpan(new BackgroundColorSpan(entry.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(spannable);
        text.setCustomSelectionActionModeCallback(activity.selectionCallback(text, position));
        return text;
    }
}
