package app.download2;

import com.liulishuo.filedownloader.connection.FileDownloadConnection;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.net.ProtocolException;

/**
 * The byte range of one connection: where it started, how far it has got, where it ends
 * (-1 for the end of the file) and how many bytes are left.
 */
public class RangeInfo {
    final long startOffset;
    final long currentOffset;
    final long endOffset;
    final long contentLength;

    RangeInfo(long startOffset, long currentOffset, long endOffset, long contentLength) {
        this.startOffset = startOffset;
        this.currentOffset = currentOffset;
        this.endOffset = endOffset;
        this.contentLength = contentLength;
    }

    /**
     * Asks for the bytes from currentOffset on: "bytes=300-" or, with an end, "bytes=300-999".
     */
    void applyTo(FileDownloadConnection connection) throws ProtocolException {
        String range;
        if (endOffset == -1) {
            range = FileDownloadUtils.formatString("bytes=%d-", currentOffset);
        } else {
            range = FileDownloadUtils.formatString("bytes=%d-%d", currentOffset, endOffset);
        }
        connection.addHeader("Range", range);
    }
}
