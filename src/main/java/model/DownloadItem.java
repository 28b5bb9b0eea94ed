package model;

/**
 * One download record (a book file fetched by FileDownloader). status follows DownloadObject:
 * 2 = running. The book number is kept as thumbUrl, the fourth value the download is started with.
 */
public class DownloadItem {
    public int status;
    private final int id;
    private final String thumbUrl;

    public DownloadItem(int id, String bookNumber, int status) {
        this.id = id;
        this.thumbUrl = bookNumber;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    private String bookId;
    private String resourceId;

    /** A running download of one of a book's resources (an audio file). */
    public DownloadItem(int id, String bookId, String resourceId) {
        this(id, bookId, 2);
        this.bookId = bookId;
        this.resourceId = resourceId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
