/*
 * Runnable that reruns BookOpener.openBook for one activity and book id; openBook hands it to
 * BookLogic.checkNetwork as the retry action.
 */
package app.booklist;

import android.app.Activity;

class BookOpenTask implements Runnable {
    final Activity activity;
    final int bookId;

    BookOpenTask(Activity activity, int bookId) {
        this.activity = activity;
        this.bookId = bookId;
    }

    @Override
    public void run() {
        BookOpener.openBook(activity, bookId);
    }
}
