package com.valrovo.reader.engine.engine;

import com.valrovo.reader.MyApplication;

import java.io.File;

/**
 * Where the scanned page images of a book are kept on disk: one file per book, volume and page.
 */
public class PageImageFiles {

    /** The file the image is kept in, whether or not it is there yet. */
    public static File fileFor(int bookNumber, int volume, int page) {
        return new File(MyApplication.context.getFilesDir(), "page-images/" + bookNumber + "/" + volume + "/" + page + ".jpg");
    }

    /** The page's image, or null when it is not on disk. */
    public static File getFile(int bookNumber, int volume, int page) {
        File file = fileFor(bookNumber, volume, page);
        return file.exists() ? file : null;
    }
}
