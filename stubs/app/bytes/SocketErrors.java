// Stand-in (stubs/): okio's check for the AssertionError some Android versions throw from Socket.close()
// ("getsockname failed").
package app.bytes;

final class SocketErrors {
    static boolean isAndroidGetsocknameError(AssertionError e) {
        return e.getCause() != null && e.getMessage() != null && e.getMessage().contains("getsockname failed");
    }
}
