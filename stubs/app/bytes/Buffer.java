// Stand-in (stubs/): the part of okio 2.x Buffer that app/bytes uses: a circular list of segments and its size.
package app.bytes;

import java.util.Arrays;

public final class Buffer {
    Segment head;
    private long size;

    public long size() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    public void write(byte[] source, int offset, int byteCount) {
        Util.checkOffsetAndCount(source.length, offset, byteCount);
        Segment segment = new Segment(Arrays.copyOfRange(source, offset, offset + byteCount), 0, byteCount, false, true);
        if (head == null) {
            segment.prev = segment;
            segment.next = segment;
            head = segment;
        } else {
            head.prev.push(segment);
        }
        size += byteCount;
    }

    /** Removes and returns every byte in the buffer. */
    public byte[] readByteArray() {
        byte[] result = new byte[(int) size];
        int resultPos = 0;
        for (Segment s = head; s != null && resultPos < result.length; s = s.next) {
            int count = Math.min(s.limit - s.pos, result.length - resultPos);
            System.arraycopy(s.data, s.pos, result, resultPos, count);
            resultPos += count;
        }
        head = null;
        size = 0;
        return result;
    }
}
