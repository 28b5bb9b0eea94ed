/*
 * Holds one highlight: a span from startIndex to endIndex inside a numbered block of a book, with
 * color, text, title, note, page label, tag and a related id. Entries are built from values,
 * copied from another entry, or read from a cursor whose columns 0 to 11 follow the field order of
 * the first constructor. compareTo sorts highlights by block number and then by start index.
 * hasNote falls back on highlights linked through relatedId, loading them from LibraryDatabase and
 * keeping them in blockHighlights.
 */
package app.book;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class HighlightEntry implements Comparable {

    /**
     * Cache filled by hasNote; null means it has not been loaded yet.
     */
    private ArrayList<HighlightEntry> blockHighlights;
    private int bookId;
    private int startIndex;
    private int endIndex;
    private int color;
    private int blockNumber;
    private long id;
    private long relatedId;
    private String text;
    private String title;
    private String note;
    private String pageInBook;
    private String tag;

    public HighlightEntry(long id, int bookId, int start, int end,
                          int color, int blockIndex, String text, String title,
                          String note, String pageInBook, long relatedId, String tag) {
        // id and relatedId stay 0 until the setters fill them.
        super();
        this.id = id;
        this.bookId = bookId;
        this.startIndex = start;
        this.endIndex = end;
        this.color = color;
        this.blockNumber = blockIndex;
        this.text = text;
        this.title = title;
        this.note = note;
        this.pageInBook = pageInBook;
        this.relatedId = relatedId;
        this.tag = tag;
    }

    /**
     * Takes the same values as the first constructor except id and relatedId.
     */
    public HighlightEntry(int bookId, int start, int end, int color,
                          int blockNum, String text, String title, String note,
                          String pageInBook, String tag) {
        super();
        this.bookId = bookId;
        this.startIndex = start;
        this.endIndex = end;
        this.color = color;
        this.blockNumber = blockNum;
        this.text = text;
        this.title = title;
        this.note = note;
        this.pageInBook = pageInBook;
        this.tag = tag;
    }

    public HighlightEntry(Cursor c) {
        this.id = c.getLong(0);
        this.bookId = c.getInt(1);
        this.startIndex = c.getInt(2);
        this.endIndex = c.getInt(3);
        this.color = c.getInt(4);
        this.blockNumber = c.getInt(5);
        this.text = c.getString(6);
        this.title = c.getString(7);
        this.note = c.getString(8);
        this.pageInBook = c.getString(9);
        this.relatedId = c.getLong(10);
        this.tag = c.getString(11);
    }

    /**
     * Copies every field except blockHighlights, so the copy loads its related highlights again on
     * its first hasNote call.
     */
    public HighlightEntry(HighlightEntry h) {
        this.startIndex = h.startIndex;
        this.endIndex = h.endIndex;
        this.color = h.color;
        this.bookId = h.bookId;
        this.id = h.id;
        this.blockNumber = h.blockNumber;
        this.text = h.text;
        this.title = h.title;
        this.note = h.note;
        this.pageInBook = h.pageInBook;
        this.relatedId = h.relatedId;
        this.tag = h.tag;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public int getBookId() {
        return bookId;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int compareTo(Object another) {
        HighlightEntry h;
        if (another instanceof HighlightEntry)
            h = (HighlightEntry) another;
        else
            return -1;
        if (h.blockNumber < this.blockNumber)
            return 1;
        if (h.blockNumber > this.blockNumber)
            return -1;
        if (h.startIndex < this.startIndex)
            return 1;
        if (h.startIndex > this.startIndex)
            return -1;
        return 0;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getPageInBook() {
        return pageInBook;
    }

    public String getTag() {
        return tag;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The entry's own note takes precedence; otherwise only the first related highlight's note
     * counts. A null result from getRelatedHighlights is not cached, so the lookup repeats on the
     * next call. An empty list is kept and gives false from then on.
     */
    public boolean hasNote(Context context) {
        if (!TextUtils.isEmpty(note))
            return true;
        if (blockHighlights == null)
            blockHighlights = LibraryDatabase.getInstanceWithContext(context).getRelatedHighlights(relatedId);
        if (blockHighlights != null) {
            if (blockHighlights.size() > 0) {
                return !TextUtils.isEmpty(blockHighlights.get(0).note);
            }
        }
        return false;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEndIndex(int end) {
        this.endIndex = end;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRelatedId(long relatedId) {
        this.relatedId = relatedId;
    }

    public void setStartIndex(int start) {
        this.startIndex = start;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "[HighlightEntry] id: " + this.id + " bookId: " + this.bookId
                + " startIndex: " + this.startIndex + " endIndex: "
                + this.endIndex + " color: " + this.color + " blockNumber: "
                + this.blockNumber + " Text: " + this.text + " title: "
                + this.title + " note: " + this.note;
    }

}
