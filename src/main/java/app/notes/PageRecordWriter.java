/*
 * Turns each parsed page record into one row of the pages table for the store's book, written
 * through the store's database so it falls inside importPages' transaction. The caller shares a
 * one-element counter array that is bumped on every callback, so the default page number carries
 * over between calls.
 */
package app.notes;

import android.content.ContentValues;

import app.book2.PageInfo;

class PageRecordWriter implements PageInfo.PageInfoListener {
    final PageStore pageStore;
    final int[] pageCounter;

    PageRecordWriter(PageStore pageStore, int[] pageCounter) {
        this.pageStore = pageStore;
        this.pageCounter = pageCounter;
    }

    @Override
    public void onPageInfo(PageInfo pageInfo) {
        ContentValues contentValues = new ContentValues();
        int[] counter = this.pageCounter;
        int pageNumber = counter[0];
        counter[0] = pageNumber + 1;
        boolean isIntro = false;

        if (pageInfo.pageType != null) {
            // Keeps only the first run of digits
            try {
                // Example: the counter is 5 and the type is "Page 40", so the page is 40 and the
                // counter becomes 6. With no digits, replaceAll leaves the text whole, parseInt
                // throws and 5 stays.
                pageNumber = Integer.parseInt(pageInfo.pageType.replaceAll(".*?(\\d+).*", "$1"));
            } catch (Exception e) {
            }

            try {
                // matches needs the whole string to match, so the .* on both sides make this a
                // contains test for either word.
                isIntro = pageInfo.pageType.matches(".*(\u0645\u0642\u062f\u0645\u0647|Introduction).*");
            } catch (Exception e) {
                isIntro = false;
            }
        }

        int volume = 0;
        if (pageInfo.title != null) {
            try {
                // A title of "Vol 3" gives volume 3; a null title or one without digits leaves 0.
                volume = Integer.parseInt(pageInfo.title.replaceAll(".*?(\\d+).*", "$1"));
            } catch (Exception e) {
            }
        }

        contentValues.put("type", Integer.valueOf(isIntro ? 1 : 0));
        contentValues.put("page", Integer.valueOf(pageNumber));
        contentValues.put("volume", Integer.valueOf(volume));
        contentValues.put("book_number", Integer.valueOf(this.pageStore.book.bookNumber));
        contentValues.put("start", Integer.valueOf(pageInfo.start));
        contentValues.put("end", Integer.valueOf(pageInfo.end));
        this.pageStore.db.getDatabase().insert("pages", null, contentValues);
    }
}
