/*
 * Opens one HTTP connection for a download and records what came back. connect copies the caller's
 * headers, adds If-Match when an etag is known, lets RangeInfo configure the connection, adds a
 * default User-Agent if none was given, then executes and follows redirects. The final
 * connection's response headers and the redirect list are kept for getResponseHeaders and
 * getLastRedirect. updateProgress swaps in a new RangeInfo as bytes arrive, so a later connect
 * passes the new offsets to applyTo. Builder refuses to build without an id, a path and range
 * info.
 */
package app.download2;

import android.text.TextUtils;

import com.liulishuo.filedownloader.model.FileDownloadHeader;

import com.liulishuo.filedownloader.connection.FileDownloadConnection;
import com.liulishuo.filedownloader.connection.RedirectHandler;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectTask {
    final String path;
    final int downloadId;
    private String etag;
    /**
     * Null until connect has run; afterwards it holds the final connection's headers, which after
     * a redirect are the redirected response's.
     */
    private Map<String, List<String>> responseHeaders;
    final FileDownloadHeader header;
    /**
     * Replaced, never changed in place, by updateProgress; read by connect, isResumable and
     * getInfo.
     */
    private RangeInfo info;
    /**
     * Null before the first connect; each connect installs a fresh list.
     */
    private List<String> redirectLocations;

    FileDownloadConnection connect() throws IOException, IllegalAccessException {
        // The connection comes from the shared ComponentHolder instance, so its type is fixed
        // there and not here.
        FileDownloadConnection connection = ComponentHolder.InstanceHolder.instance.createConnection(this.path);
        if (this.header != null) {
            HashMap headers = this.header.getHeaders();
            if (headers != null) {
                Iterator entries = headers.entrySet().iterator();

                while(entries.hasNext()) {
                    Map.Entry entry = (Map.Entry)entries.next();
                    String key = (String)entry.getKey();
                    List values = (List)entry.getValue();
                    if (values != null) {
                        Iterator valueIterator = values.iterator();

                        // Every value of a key is added separately, so a key with two values
                        // produces two addHeader calls; a key whose list is null adds nothing.
                        while(valueIterator.hasNext()) {
                            String value = (String)valueIterator.next();
                            connection.addHeader(key, value);
                        }
                    }
                }
            }
        }

        long startOffset = this.info.startOffset;
        if (!TextUtils.isEmpty(this.etag)) {
            // By the HTTP If-Match rule, the server serves the request only if the resource still
            // has this etag, so a resumed range is not joined to a changed file.
            connection.addHeader("If-Match", this.etag);
        }

        this.info.applyTo(connection);
        // The default is added when there is no header object, no map, or no "User-Agent" key.
        if (this.header == null || this.header.getHeaders() == null || this.header.getHeaders().get("User-Agent") == null) {
            connection.addHeader("User-Agent", FileDownloadUtils.formatString("FileDownloader/%s", "1.7.7"));
        }

        // The request's headers are read before it runs: a redirect sends them again.
        Map<String, List<String>> requestHeaders = connection.getRequestHeaderFields();
        connection.execute();
        ArrayList<String> redirects = new ArrayList<>();
        // Assigned before RedirectHandler.process runs, so getLastRedirect sees this connect's
        // list, not one from an earlier connect.
        this.redirectLocations = redirects;
        FileDownloadConnection result = RedirectHandler.process(requestHeaders, connection, redirects);
        this.responseHeaders = result.getResponseHeaderFields();
        return result;
    }

    void updateProgress(long currentOffset) {
        if (currentOffset == this.info.currentOffset) {
            FileDownloadLog.w(this, "no data download, no need to update");
            return;
        }

        // Shrinks the remaining length by the bytes gained since the last update: contentLength
        // 1000, old offset 200, new offset 500 gives 1000 - 300 = 700.
        long remaining = this.info.contentLength - (currentOffset - this.info.currentOffset);
        // Start and end offsets carry over unchanged; only the current offset and the remaining
        // length move.
        this.info = new RangeInfo(this.info.startOffset, currentOffset, this.info.endOffset, remaining);
    }

    String getLastRedirect() {
        // Null when connect has not run or no redirect was recorded; otherwise the latest entry in
        // the list.
        return this.redirectLocations != null && !this.redirectLocations.isEmpty() ? (String)this.redirectLocations.get(this.redirectLocations.size() - 1) : null;
    }

    public RangeInfo getInfo() {
        return this.info;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    boolean isResumable() {
        // True once any byte has been recorded, including after updateProgress has moved the
        // offset.
        return this.info.currentOffset > 0L;
    }

    ConnectTask(RangeInfo info, int downloadId, String path, String etag, FileDownloadHeader header) {
        this.downloadId = downloadId;
        this.path = path;
        this.etag = etag;
        this.header = header;
        this.info = info;
    }

    static class Builder {
        private RangeInfo info;
        private String path;
        private Integer downloadId;
        private String etag;
        private FileDownloadHeader header;

        public Builder setInfo(RangeInfo info) {
            this.info = info;
            return this;
        }

        public Builder setDownloadId(int downloadId) {
            this.downloadId = downloadId;
            return this;
        }

        public Builder setEtag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder setHeader(FileDownloadHeader header) {
            this.header = header;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * downloadId is an Integer so that null can mean it was never set; etag and header may
         * stay null.
         */
        ConnectTask build() {
            if (this.downloadId != null && this.info != null && this.path != null) {
                return new ConnectTask(this.info, this.downloadId, this.path, this.etag, this.header);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }
}
