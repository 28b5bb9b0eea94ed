/*
 * Unit tests for SegmentedByteString and SocketAsyncTimeout. The first two build "hello world!"
 * from three byte arrays and check that reads, utf8, equals, hashCode, digests and partial writes
 * behave as for the same bytes in one flat ByteString. The last opens a loopback connection that
 * never sends data and checks that the timeout closes the client socket, reports the timeout from
 * exit and wraps a cause in a SocketTimeoutException.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SegmentedByteStringTest {

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // "hello world!" in three segments; the first starts at offset 1 of its array
    private final SegmentedByteString text = new SegmentedByteString(
            new byte[][]{bytes("xhel"), bytes("lo wo"), bytes("rld!y")}, new int[]{3, 8, 12, 1, 0, 0});

    @Test
    public void readsAcrossSegmentsAndEqualsTheFlatString() {
        assertEquals(12, text.size());
        // The directory holds cumulative ends 3, 8, 12 then start offsets 1, 0, 0: index 4 lies
        // past the first segment's 3 bytes, so it is position 1 of "lo wo", an 'o'.
        assertEquals('o', text.getByte(4));
        assertEquals('!', text.getByte(11));
        assertEquals("hello world!", text.utf8());
        ByteString flat = new ByteString(bytes("hello world!"));
        assertTrue(text.equals(flat));
        assertEquals(flat.hashCode(), text.hashCode());
        assertFalse(text.equals(new ByteString(bytes("hello world?"))));
        assertEquals(flat.digest("SHA-1"), text.digest("SHA-1"));
    }

    @Test
    public void subRangeWriteAddsOnlyTheWrittenBytes() {
        Buffer buffer = new Buffer();
        // Offset 2 for 7 bytes covers index 2 in the first segment, all five of the second and
        // index 8, the 'r', in the third.
        text.write(buffer, 2, 7);
        assertEquals(7, buffer.size());
        assertEquals("llo wor", new String(buffer.readByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void socketTimeoutClosesTheSocket() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the accepted peer never writes, so the client's
        // read can only end when the socket is closed.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket ignored = server.accept()) {
            SocketAsyncTimeout timeout = new SocketAsyncTimeout(client);
            timeout.timeout(100, TimeUnit.MILLISECONDS);
            timeout.enter();
            try {
                client.getInputStream().read();
                fail("read returned although nothing was sent");
            } catch (IOException expected) {
                // the watchdog closed the socket
            }
            // exit returns true because the timer fired before it was called.
            assertTrue(timeout.exit());
            assertTrue(client.isClosed());
            IOException cause = new IOException("read");
            IOException e = timeout.newTimeoutException(cause);
            assertTrue(e instanceof SocketTimeoutException);
            assertEquals(cause, e.getCause());
        }
    }
}
