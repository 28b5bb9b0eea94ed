package com.valrovo.reader.gui.logic;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the network library: topics ("TopicList") and catalogue books ("BookList").
 */
public class BookListData {

    public interface ItemsListener {
        void onBooksLoaded(ArrayList<BookItem> books);
    }

    public static class BookItem {
        public String type;
        public String title;
        public String path;
        public String bookNumber;
        public String author;
        public String picLink;
        public String link;
        public String version;
        public String size;
        public String downloads;
        public int count;
        public int status;
        public int favorite = -1;
        public long bookId = -1;
        public long innerCount;
        /** Topic titles by language code ("fa" is the plain title). */
        public final Map<String, String> titles = new HashMap<>();

        /** Fills the display fields a row reads and that the catalogue may leave empty. */
        public void prepare() {
            if (title == null) {
                title = "";
            }
            if (author == null) {
                author = "";
            }
            if (downloads == null) {
                downloads = "0";
            }
            if (size == null) {
                size = "-1";
            }
        }

        public String getLocalizedTitle(String lang) {
            String t = lang == null ? null : titles.get(lang.toLowerCase());
            return TextUtils.isEmpty(t) ? title : t;
        }
    }
}
