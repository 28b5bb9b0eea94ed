package com.valrovo.reader.gui.logic;

import android.content.Intent;

import com.valrovo.reader.MyApplication;

/**
 * The library's book lists.
 */
public class BookLogic {

    /**
     * Tells the book lists that the installed books changed, so they load again.
     */
    public static void refreshBooks() {
        MyApplication.context.sendBroadcast(new Intent("com.valrovo.action_network_library_updated").putExtra("book_update", true));
    }
}
