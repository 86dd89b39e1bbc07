/*
 * Tests that changes on the server reach the client's local entries in several ways: by pulling,
 * after the pull interval in the config file changes, by web socket push, through a client started
 * before its server, and after the config switches from PULL to WEBSOCKET. The helpers create echo
 * entries on the shared server and poll up to 5 seconds for them to arrive.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Attribute;
import org.junit.jupiter.api.Test;
import standin.EntryServer;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateTest extends WithServer {

    /**
     * The entry is minutes ahead, so it is still there to be synced and is not yet due for
     * running.
     */
    private static long createOnServer(int minutes) {
        return server.server.add(ExecutionTest.entry(new Attribute(1L, "echo"), 0, LocalDateTime.now().plusMinutes(minutes))).id;
    }

    private static boolean arrives(AppContext app, long id) throws InterruptedException {
        return TestServer.waitFor(() -> app.getEntryManager().provider.hasEntry(id), 5000);
    }

    private static WebSocketManager socket(AppContext app) {
        return app.getInjector().create(WebSocketManager.class, null, false);
    }

    @Test
    void pullingBringsTheServersChanges() throws Exception {
        AppContext app = server.start("pull", "PULL", 1);
        long id = createOnServer(5);
        assertTrue(arrives(app, id));
        AbstractEntryExecutor executor = app.getInjector().create(AbstractEntryExecutor.class, null, false);
        // The new entry is five minutes ahead and nothing else is pending, so it is expected to
        // become the executor's next entry within 2 seconds.
        assertTrue(TestServer.waitFor(() -> executor.executionEntry != null && executor.executionEntry.id == id, 2000));
    }

    @Test
    void aNewPullIntervalTakesEffect() throws Exception {
        Path config = server.writeConfig("interval", "PULL", 60, TestServer.KEY);
        AppContext app = TestServer.start(config);
        // The client starts with a 60-second interval. The entry can arrive within the 5 seconds
        // of arrives only if the client rereads the file and uses the new 1-second interval.
        Files.writeString(config, Files.readString(config).replace("\"pullInterval\":60", "\"pullInterval\":1"));
        assertTrue(arrives(app, createOnServer(10)));
    }

    @Test
    void theWebSocketPushesTheServersChanges() throws Exception {
        AppContext app = server.start("socket", "WEBSOCKET", 0);
        assertTrue(TestServer.waitFor(() -> socket(app).state == ConnectionState.Connected, 5000));
        assertTrue(arrives(app, createOnServer(10)));

        // The listener is fed an update message directly. Entry 99 never exists on the server, but
        // its deletedPre parameter is expected to reach the echo script, meaning such entries are
        // run.
        new WebSocketListener(socket(app), WebSocketManager.connectionCounter.get()).onMessage(null, "{\"type\":\"update\","
                + "\"update\":{\"version\":99,\"entry\":{\"deletedPre\":[{\"id\":99,\"attribute\":{\"id\":1},"
                + "\"parameters\":[{\"value\":\"deleted early\"}]}]}}}");
        assertTrue(TestServer.waitFor(() -> server.output("echo").contains("deleted early\n"), 3000));
    }

    @Test
    void aSocketClientStartedBeforeTheServerConnectsOnceItAnswers() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path config = server.writeConfig("late", "WEBSOCKET", 0, TestServer.KEY);
        // Both URLs contain ":port/". The API URL has it before api/ and the socket URL before
        // socket, so one replace moves both to the reserved port, where nothing listens yet.
        Files.writeString(config, Files.readString(config).replace(":" + URI.create(server.server.apiUrl()).getPort() + "/", ":" + port + "/"));
        AppContext app = TestServer.start(config);
        EntryServer late = new EntryServer(Path.of("stubs/attributes.json"), TestServer.KEY);
        late.start(port);
        try {
            // The longer 8-second wait leaves room for the client to retry after its first
            // attempts found no server.
            assertTrue(TestServer.waitFor(() -> socket(app).state == ConnectionState.Connected, 8000));
            assertTrue(arrives(app, late.add(ExecutionTest.entry(new Attribute(1L, "echo"), 0, LocalDateTime.now().plusMinutes(10))).id));
        } finally {
            late.close();
        }
    }

    @Test
    void changingTheUpdateModeSwitchesOver() throws Exception {
        Path config = server.writeConfig("switch", "PULL", 0, TestServer.KEY);
        AppContext app = TestServer.start(config);
        long before = createOnServer(10);
        // With PULL and interval 0, the entry created before is expected not to arrive within 1.2
        // seconds.
        Thread.sleep(1200);
        assertFalse(app.getEntryManager().provider.hasEntry(before));

        // Matching the quoted "PULL" changes only the updateMode value. After connecting, the
        // socket is expected to bring both the older entry and a new one.
        Files.writeString(config, Files.readString(config).replace("\"PULL\"", "\"WEBSOCKET\""));
        assertTrue(TestServer.waitFor(() -> socket(app).state == ConnectionState.Connected, 5000));
        assertTrue(arrives(app, before));
        assertTrue(arrives(app, createOnServer(10)));
    }
}
