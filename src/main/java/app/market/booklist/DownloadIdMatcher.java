package app.market.booklist;

import com.valrovo.net.download.DownloadListener;
import com.valrovo.net.download.DownloadRecords;
import com.valrovo.reader.gui.logic.BookListData;

import model.DownloadItem;

/**
 * Pairs a market row with a download: the download's record carries the row's book number.
 */
class DownloadIdMatcher implements DownloadListener.Matcher<BookListData.BookItem> {

    DownloadIdMatcher(DownloadListener<BookListData.BookItem> listener) {
    }

    @Override
    public boolean matches(BookListData.BookItem item, int id) {
        DownloadItem record = DownloadRecords.getInstance().getRecord(id);
        return record != null && item.bookNumber != null && item.bookNumber.equals(record.getBookNumber());
    }
}
