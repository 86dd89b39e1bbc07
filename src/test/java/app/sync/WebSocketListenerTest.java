/*
 * Drives a WebSocketListener by hand against a client in PULL mode. It checks the manager's state,
 * reconnectAttempts and message after a 401 refusal, a failure and a close. It also checks that
 * forceConnect while a socket is still held leaves the manager in execResponseOnly. The test owns
 * its own TestServer, so the states it sets do not touch other classes.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Attribute;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebSocketListenerTest {

    @Test
    void reconnectsAfterCloseAndFailureButNotAfterARefusal() throws Exception {
        try (TestServer server = new TestServer()) {
            AppContext app = server.start("listener", "PULL", 0);
            WebSocketManager manager = app.getInjector().create(WebSocketManager.class, null, false);
            WebSocketListener listener = new WebSocketListener(manager, WebSocketManager.connectionCounter.get());

            manager.state = ConnectionState.Connected;
            // A 401 wrapped in HttpResponse counts as a refusal. The expected result is
            // Disconnected with attempts reset to 0, meaning no reconnect is planned.
            listener.onFailure(null, null, new HttpResponse(new Response.Builder().request(new Request.Builder()
                    .url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build()));
            assertEquals(ConnectionState.Disconnected, manager.state);
            assertEquals(0, manager.reconnectAttempts);

            // The entry is added before the failure, so finding it locally afterwards shows that
            // the failure fell back to a pull. The count goes from 12 to 13 and the state is
            // Scheduled.
            long id = server.server.add(ExecutionTest.entry(new Attribute(1L, "echo"), 0, LocalDateTime.now().plusMinutes(10))).id;
            manager.reconnectAttempts = 12;
            listener.onFailure(null, new IOException("refused"), null);
            assertEquals(ConnectionState.Scheduled, manager.state);
            assertEquals(13, manager.reconnectAttempts);
            assertTrue(app.getEntryManager().provider.hasEntry(id), "the failure fell back to pulling");
            assertEquals(Messages.get("noWebsocketConnection"), manager.responseView.getMessage());

            manager.state = ConnectionState.Connected_Reschedule;
            manager.reconnectAttempts = 5;
            // A close in Connected_Reschedule is also expected to schedule a reconnect and count
            // it, from 5 to 6.
            listener.onClosed();
            assertEquals(ConnectionState.Scheduled, manager.state);
            assertEquals(6, manager.reconnectAttempts);

            manager.forceConnect();
            assertTrue(TestServer.waitFor(() -> manager.state == ConnectionState.Connected, 5000));
            // A new listener's failure follows a successful connect, and forceConnect is called
            // again at once.
            new WebSocketListener(manager, WebSocketManager.connectionCounter.get()).onFailure(null, new IOException("lost"), null);
            manager.forceConnect();
            assertTrue(manager.execResponseOnly, "the socket still held did not turn it into an update socket");
        }
    }
}
