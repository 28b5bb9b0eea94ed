/*
 * Presents bytes held in several arrays as one ByteString without joining them first. Each
 * positional operation turns a logical position into a segment index plus an index inside that
 * segment's array, read from the directory. Digest, hashing, comparison and writing walk the
 * segments in place. Text, Base64, lowercase and toString first flatten everything into a new
 * array.
 */
package app.bytes;

import java.security.MessageDigest;

import bytelookup.SegmentLookup;

import kotlin.collections.ArraysKt;

public final class SegmentedByteString extends ByteString {
    /**
     * Arrays holding the bytes in order. Only the range that directory names for each array is
     * ever read, so an array may hold other bytes before or after its slice.
     */
    private final transient byte[][] segments;
    // First half: cumulative end position of each segment; second half: start offset inside each segment array.
    private final transient int[] directory;

    /**
     * Feeds each segment's slice to the digest in order, so the result matches hashing the
     * flattened bytes. Any failure, including an unknown algorithm name, is thrown on unchanged
     * through rethrow rather than wrapped.
     */
    @Override
    public ByteString digest(String algorithm) {

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            int segmentCount = this.segments.length;
            int segmentIndex = 0;
            int segmentPos = 0;

            for (; segmentIndex < segmentCount; ++segmentIndex) {
                int segmentOffset = this.directory[segmentCount + segmentIndex];
                int nextSegmentPos = this.directory[segmentIndex];
                byte[] data = this.segments[segmentIndex];
                // The slice length is this segment's end minus the previous end. For directory [3,
                // 7, 2, 0] the second call passes offset 0 and length 7 - 3 = 4.
                messageDigest.update(data, segmentOffset, nextSegmentPos - segmentPos);
                segmentPos = nextSegmentPos;
            }

            byte[] digestBytes = messageDigest.digest();
            return new ByteString(digestBytes);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The last cumulative end is the total length: two segments of 3 and 4 bytes give directory
     * [3, 7, offset0, offset1] and size 7. At least one segment is required, or the index becomes
     * -1.
     */
    @Override
    public int size() {
        return this.directory[this.segments.length - 1];
    }

    /**
     * Sizes are compared first, so rangeEquals runs only on equal lengths. Any ByteString with the
     * same bytes counts as equal, segmented or not.
     */
    @Override
    public boolean equals(Object other) {
        if (other != this) {
            if (other instanceof ByteString) {
                ByteString byteString = (ByteString) other;
                if (byteString.size() == this.size() && this.rangeEquals(0, byteString, 0, this.size()))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Bounds-checks against the total size, then removes the segment's start position and adds its
     * array offset. With directory [3, 7, 2, 0], pos 5 lies in segment 1, which starts at position
     * 3, so the byte read is segments[1][5 - 3 + 0].
     */
    @Override
    public byte getByte(int pos) {
        Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int segment = SegmentLookup.segment(this, pos);
        int segmentPos = segment == 0 ? 0 : this.directory[segment - 1];
        int segmentOffset = this.directory[this.segments.length + segment];
        return this.segments[segment][pos - segmentPos + segmentOffset];
    }

    /**
     * A cached 0 means not yet computed, so content whose hash really is 0 is recomputed on each
     * call. The loop applies 31 * h + b from 1 over the bytes in order, the same sequence
     * Arrays.hashCode gives for the flattened bytes.
     */
    @Override
    public int hashCode() {
        int result = this.cachedHashCode();
        if (result == 0) {
            int segmentCount = this.segments.length;
            int segmentIndex = 0;
            result = 1;
            int segmentPos = 0;

            while (segmentIndex < segmentCount) {
                int segmentOffset = this.directory[segmentCount + segmentIndex];
                int nextSegmentPos = this.directory[segmentIndex];
                byte[] data = this.segments[segmentIndex];
                int i = segmentOffset;

                for (int limit = nextSegmentPos - segmentPos + segmentOffset; i < limit; ++i) {
                    result = 31 * result + data[i];
                }

                ++segmentIndex;
                segmentPos = nextSegmentPos;
            }

            this.setHashCode(result);
        }

        return result;
    }

    /**
     * Walks the range one segment at a time and hands each slice to other's byte-array
     * rangeEquals, advancing both offsets by the slice length. With directory [3, 7, 2, 0], offset
     * 2 and byteCount 4 compare min(6, 3) - 2 = 1 byte from segment 0, then min(6, 7) - 3 = 3
     * bytes from segment 1. Checking otherOffset is left to other.
     */
    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= this.size() - byteCount) {
            int endIndex = offset + byteCount;
            int segment = SegmentLookup.segment(this, offset);

            while (offset < endIndex) {
                int segmentPos = segment == 0 ? 0 : this.directory[segment - 1];
                int segmentSize = this.directory[segment] - segmentPos;
                int segmentOffset = this.directory[this.segments.length + segment];
                int count = Math.min(endIndex, segmentSize + segmentPos) - offset;

                if (!other.rangeEquals(otherOffset, this.segments[segment], offset - segmentPos + segmentOffset, count)) {
                    return false;
                }
                otherOffset += count;
                offset += count;
                segment++;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same segment walk as the ByteString overload, but both ranges are bounds-checked here before
     * any comparison, and each slice goes to Util.arrayRangeEquals.
     */
    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= this.size() - byteCount) {
            if (otherOffset >= 0 && otherOffset <= other.length - byteCount) {
                int endIndex = offset + byteCount;
                int segment = SegmentLookup.segment(this, offset);

                while (offset < endIndex) {
                    int segmentPos = segment == 0 ? 0 : this.directory[segment - 1];
                    int segmentSize = this.directory[segment] - segmentPos;
                    int segmentOffset = this.directory[this.segments.length + segment];
                    int count = Math.min(endIndex, segmentSize + segmentPos) - offset;

                    if (!Util.arrayRangeEquals(this.segments[segment], offset - segmentPos + segmentOffset, other, otherOffset, count)) {
                        return false;
                    }
                    otherOffset += count;
                    offset += count;
                    segment++;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Appends one Segment per touched slice of the existing arrays to the buffer's circular list,
     * then grows the buffer size once by byteCount. Offset and byteCount are not checked here, so
     * the range must already lie within size().
     */
    @Override
    public void write(Buffer buffer, int offset, int byteCount) {
        int endIndex = offset + byteCount;
        int segment = SegmentLookup.segment(this, offset);

        while (offset < endIndex) {
            int segmentPos = segment == 0 ? 0 : this.directory[segment - 1];
            int segmentSize = this.directory[segment] - segmentPos;
            int segmentOffset = this.directory[this.segments.length + segment];
            int count = Math.min(endIndex, segmentSize + segmentPos) - offset;
            int start = offset - segmentPos + segmentOffset;
            byte[] data = this.segments[segment];

            Segment newSegment = new Segment(data, start, start + count, true, false);
            Segment head = buffer.head;
            // An empty buffer gets the new segment as a ring linked to itself. Otherwise it is
            // pushed after the tail, which is head.prev.
            if (head == null) {
                newSegment.prev = newSegment;
                newSegment.next = newSegment;
                buffer.head = newSegment;
            } else {
                Segment tail = head.prev;
                tail.push(newSegment);
            }
            offset += count;
            segment++;
        }

        buffer.setSize(buffer.size() + byteCount);
    }

    /**
     * Copies each slice to the next free positions of a new size()-byte array. For directory [3,
     * 7, 2, 0], source indexes 2..4 of segment 0 land at 0..2, and indexes 0..3 of segment 1 land
     * at 3..6.
     */
    public byte[] toFlatByteArray() {
        byte[] result = new byte[this.size()];
        int segmentCount = this.segments.length;
        int segmentIndex = 0;
        int segmentPos = 0;
        int resultPos = 0;

        while (segmentIndex < segmentCount) {
            int segmentOffset = this.directory[segmentCount + segmentIndex];
            int nextSegmentPos = this.directory[segmentIndex];
            byte[] data = this.segments[segmentIndex];
            int count = nextSegmentPos - segmentPos;

            ArraysKt.copyInto(data, result, resultPos, segmentOffset, segmentOffset + count);
            resultPos += count;
            ++segmentIndex;
            segmentPos = nextSegmentPos;
        }

        return result;
    }

    /**
     * The superclass gets the empty constant's data, so this instance's content lives only in
     * segments and directory. Both arrays are stored as passed, and directory needs two entries
     * per segment.
     */
    public SegmentedByteString(byte[][] segments, int[] directory) {
        super(EMPTY.getData());
        this.segments = segments;
        this.directory = directory;
    }

    /**
     * Builds a plain ByteString from a full flattened copy. The text, Base64, lowercase and
     * toString overrides below each pay for that copy on every call.
     */
    private final ByteString toByteStringCopy() {
        return new ByteString(this.toFlatByteArray());
    }

    @Override
    public String utf8() {
        return this.toByteStringCopy().utf8();
    }

    @Override
    public String base64() {
        return this.toByteStringCopy().base64();
    }

    @Override
    public byte[] toByteArray() {
        return this.toFlatByteArray();
    }

    @Override
    public ByteString toAsciiLowercase() {
        return this.toByteStringCopy().toAsciiLowercase();
    }

    /**
     * Returns the internal array itself, not a copy, so writes through it change this instance.
     */
    public final int[] getDirectory() {
        return this.directory;
    }

    public final byte[][] getSegments() {
        return this.segments;
    }

    @Override
    public String toString() {
        return this.toByteStringCopy().toString();
    }

    /**
     * Casts to an unchecked type parameter so a checked exception can be thrown without a throws
     * clause. It never returns; the RuntimeException return type only lets callers write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
