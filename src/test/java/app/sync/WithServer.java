/*
 * Starts one TestServer before the first test of each subclass and closes it after the last. The
 * field is static so that the subclasses' static helpers can use it.
 */
package app.sync;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the test classes whose tests share one stand-in server.
 */
abstract class WithServer {

    static TestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestServer();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }
}
