package standin;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that talks to the stand-in server: one server for the whole class, on a free port of 127.0.0.1. */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOnFreePort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
