/*
 * Ties the async timeout to a socket. When the deadline fires, timedOut closes the socket, which
 * makes blocked reads or writes on it fail. Timeout errors are reported as SocketTimeoutException
 * carrying the original cause.
 */
package app.bytes;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SocketAsyncTimeout extends AsyncTimeout {
    private final Socket socket;

    /**
     * The cause chain is kept when a cause is given. A null cause yields a bare exception with the
     * message timeout.
     */
    @Override
    protected IOException newTimeoutException(IOException cause) {
        SocketTimeoutException ioe = new SocketTimeoutException("timeout");
        if (cause != null) {
            ioe.initCause(cause);
        }

        return ioe;
    }

    /**
     * Close failures are logged at WARNING instead of thrown. An AssertionError is logged the same
     * way only when SocketErrors.isAndroidGetsocknameError accepts it, and is rethrown otherwise.
     */
    @Override
    protected void timedOut() {
        try {
            this.socket.close();
        } catch (Exception e) {
            Logger logger = Platform.get();
            Level level = Level.WARNING;
            StringBuilder message = new StringBuilder().append("Failed to close timed out socket ");
            String socketText = String.valueOf(this.socket);
            logger.log(level, message.append(socketText).toString(), e);
        } catch (AssertionError e) {
            if (!SocketErrors.isAndroidGetsocknameError(e)) {
                throw e;
            }

            Logger logger = Platform.get();
            Level level = Level.WARNING;
            StringBuilder message = new StringBuilder().append("Failed to close timed out socket ");
            String socketText = String.valueOf(this.socket);
            logger.log(level, message.append(socketText).toString(), e);
        }

    }

    public SocketAsyncTimeout(Socket socket) {
        super();

        this.socket = socket;
    }
}
