package model;

import com.valrovo.dics.DicsLoader;

import app.book.BookEntry;
import app.book.LibraryDatabase;

/**
 * One download record (a file fetched by FileDownloader). status follows DownloadObject:
 * 2 = running. The values it is started with are kept as: title, subtitle (author), url (link),
 * bookNumber, version. type 0 is a book, 1 a dictionary or other resource
 * (bookId and resourceId then name it).
 */
public class DownloadItem {
    public int status;
    public int type;
    private final int id;
    private final String title, subtitle, url, bookNumber, version, path;
    private String bookId, resourceId;
    /** The installed book; id holds its id once isComplete has found it. */
    public final Book book = new Book();

    public static class Book {
        public long id = -1;
    }

    public DownloadItem(int id, String title, String subtitle, String url, String bookNumber, String version, String path, int type) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.bookNumber = bookNumber;
        this.version = version;
        this.path = path;
        this.type = type;
    }

    public DownloadItem(int id, String bookNumber, int status) {
        this(id, null, null, null, bookNumber, null, null, 0);
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getBookId() {
        return bookId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResource(String bookId, String resourceId) {
        this.bookId = bookId;
        this.resourceId = resourceId;
    }

    /**
     * A book is complete once a copy of this version or newer is on the shelf; a dictionary once
     * DicsLoader has listed it.
     */
    public boolean isComplete() {
        if (type == 1)
            return DicsLoader.isLoaded(path);
        BookEntry entry = LibraryDatabase.getInstance().getBookByNumber(bookNumber);
        if (entry == null || (version != null && entry.version < Integer.parseInt(version)))
            return false;
        book.id = entry.id;
        return true;
    }
}
