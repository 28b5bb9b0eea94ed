// Stand-in (stubs/): the byte-string part of okio 2.x that app/bytes/SegmentedByteString extends (okio keeps
// these members internal, so no served okio jar can be used from Java).
package app.bytes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Wraps a byte array, uncopied, for reads, range compares, digests and encodings; the hash is
 * cached once computed.
 */
public class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] data;
    private int hashCode;

    public ByteString(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return data;
    }

    final int cachedHashCode() {
        return hashCode;
    }

    final void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public String utf8() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public String base64() {
        return Base64.getEncoder().encodeToString(data);
    }

    public ByteString digest(String algorithm) {
        try {
            return new ByteString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ByteString toAsciiLowercase() {
        byte[] lower = data.clone();
        for (int i = 0; i < lower.length; i++) {
            if (lower[i] >= 'A' && lower[i] <= 'Z') lower[i] += 'a' - 'A';
        }
        return Arrays.equals(lower, data) ? this : new ByteString(lower);
    }

    public byte getByte(int pos) {
        return data[pos];
    }

    public int size() {
        return data.length;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    public void write(Buffer buffer, int offset, int byteCount) {
        buffer.write(data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        return other.rangeEquals(otherOffset, data, offset, byteCount);
    }

    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        return offset >= 0 && offset <= data.length - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount
                && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof ByteString && ((ByteString) other).size() == data.length
                && ((ByteString) other).rangeEquals(0, data, 0, data.length);
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) hashCode = Arrays.hashCode(data);
        return hashCode;
    }

    @Override
    public String toString() {
        // Always prints the size and every byte as hex, unlike okio, which shows text-like content
        // as text and cuts long hex short.
        StringBuilder hex = new StringBuilder("[size=").append(data.length).append(" hex=");
        for (byte b : data) hex.append(String.format("%02x", b & 0xff));
        return hex.append(']').toString();
    }
}
