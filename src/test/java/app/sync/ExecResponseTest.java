/*
 * Tests the round trip of execution requests over the web socket. In the first test, a started
 * client answers one request with its own script. In the second, the create console command waits
 * for as many answers as it asks for. In the third, ExecResponseHandler prints only its own
 * entry's responses up to its count. All tests share the server from WithServer. The answering
 * helper opens plain OkHttp sockets that stand in for other clients and reply to every execution
 * request they get.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryParameter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecResponseTest extends WithServer {

    @Test
    void theClientAnswersAnExecutionRequest() throws Exception {
        // In WEBSOCKET mode the test first waits up to 5 seconds for the client's WebSocketManager
        // to report Connected, so that the client's own socket is open to receive and answer the
        // request created below.
        AppContext app = server.start("responder", "WEBSOCKET", 0);
        assertTrue(TestServer.waitFor(() -> app.getInjector().create(WebSocketManager.class, null, false).state
                == ConnectionState.Connected, 5000));

        Entry entry = new Entry();
        // The final assertion expects output from the respond script, so attribute 4 has to be the
        // one whose executable the config maps to that script.
        entry.attribute = app.getAttributeManager().provider.getById(4L);
        entry.parameters = List.of(new EntryParameter("now"));
        SocketExecutionResponse response = app.getEntryManager().createWithResponse(entry, 5);

        assertEquals(0, response.responseCode);
        // describe(false) puts a newline, the response code and a newline before the text. The
        // script prints "ran now" plus its own trailing newline, which gives "\n0\nran now\n".
        assertTrue(response.describe(false).endsWith("\n0\nran now\n"), response.describe(false));
        // The respond script also appends its arguments to respond.out, so one line "now" proves
        // it ran exactly once.
        assertEquals("now\n", server.output("respond"));
    }

    /**
     * A client of the server that answers every execution request after the delay.
     */
    private static WebSocket answering(String answer, long delayMillis, CountDownLatch opened) {
        // The key has to be TestServer.KEY or the server refuses the upgrade. Version "0" makes
        // this a normal socket that receives execution requests, not one that only receives
        // relayed answers.
        Request request = new Request.Builder().url(server.server.webSocketUrl())
                .header("X-Api-Key", TestServer.KEY).header("Version", "0").build();
        return new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // Counted down once per opened socket, so the caller knows both sockets are ready
                // before it creates anything.
                opened.countDown();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                SocketMessage message = new JsonConverter().fromJson(text, SocketMessage.class);
                // Updates and every other message type are ignored. Only messages that resolve to
                // execResponse get an answer.
                if (message.resolveType() != SocketMessage.Type.execResponse)
                    return;
                SocketResponse reply = new SocketResponse();
                // The reply carries the id from the request so that the server can match it to the
                // waiting call. The response code is always 0.
                reply.executionResponse = new SocketExecutionResponse(message.exec_response.id, answer, 0);
                try {
                    // This sleep blocks this socket's listener thread. An interrupt drops the
                    // reply altogether instead of sending it early.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    return;
                }
                socket.send(new JsonConverter().toJson(reply));
            }
        });
    }

    @Test
    void createAwaitsTheExpectedResponses() throws Exception {
        AppContext app = server.start("console", "PULL", 0);
        // No answering socket is open yet, so the one-second wait (-t 1) expires. The command is
        // then expected to fail with the entry_noResponse message for 1.
        Console<Boolean> unanswered = Console.entry(app, "create", "-a", "greet", "-t", "1");
        assertEquals(false, unanswered.result);
        assertEquals(Messages.get("entry_noResponse", 1) + "\n", unanswered.err);

        // Both answering sockets must be open before the create, or the request could reach only
        // one of them.
        CountDownLatch opened = new CountDownLatch(2);
        WebSocket first = answering("answer A", 0, opened);
        WebSocket second = answering("answer B", 1000, opened);
        assertTrue(opened.await(5, TimeUnit.SECONDS));

        long start = System.currentTimeMillis();
        // -ar 2 asks for two answers within 8 seconds. A replies at once and B after 1000 ms, so A
        // must come first in the output.
        Console<Boolean> run = Console.entry(app, "create", "-a", "echo", "-t", "8", "-ar", "2");
        assertTrue(run.result, run.err);
        assertTrue(run.out.indexOf("answer A") < run.out.indexOf("answer B") && run.out.contains("answer A"), run.out);
        // Finishing well under the 8-second timeout shows that the wait ended when the second
        // answer arrived, not when the timeout ran out.
        assertTrue(System.currentTimeMillis() - start < 6000, "the second response ended the wait");
        app.getAttributeManager().mode = AttributeCareMode.NONE; // as in a command's own run
        // The attribute is given by its id "1" instead of a name. Without -ar, the output is still
        // expected to hold the immediate answer A.
        Console<Boolean> byId = Console.entry(app, "create", "-a", "1", "-t", "8");
        assertTrue(byId.result && byId.out.contains("answer A"), byId.err);
        // Close code 1000 is a normal closure, so the server drops both sockets before the next
        // test.
        first.close(1000, "");
        second.close(1000, "");
    }

    private static SocketExecutionResponse response(long entryId, String text) {
        return new SocketExecutionResponse(entryId, text, 0);
    }

    @Test
    void handlerPrintsTheResponsesOfItsEntryUpToTheCount() throws Exception {
        AppContext app = server.start("handler", "PULL", 0);
        ExecResponseHandler handler = app.getInjector().create(ExecResponseHandler.class, null, false);
        // The handler is configured by hand instead of through a command. pretty = false selects
        // the plain format checked below, for example "\n0\nearly\n".
        handler.attribute = new Attribute(1L, "echo");
        handler.responseCount = 3;
        handler.pretty = false;

        // The expected output implies the following trace. The first response fixes entry 7, so
        // the responses for 8 and 9 are dropped. "early" is response 1. The direct onResponse call
        // counts as response 2 but is not printed. "last" is response 3. "beyond the count" is a
        // fourth and is not printed.
        Console<Long> run = Console.capture(() -> {
            handler.onExecResponse(response(7, "early"));
            handler.onExecResponse(response(8, "other entry"));
            handler.onResponse(response(7, "direct"));
            handler.onExecResponse(response(9, "ignored"));
            handler.onExecResponse(response(7, "last"));
            handler.onExecResponse(response(7, "beyond the count"));
            long start = System.currentTimeMillis();
            handler.awaitResponse(10);
            return System.currentTimeMillis() - start;
        });

        assertEquals("\n0\nearly\n\n0\nlast\n", run.out);
        // Three responses have already arrived, so awaitResponse(10) is expected to return at once
        // instead of waiting out its timeout.
        assertTrue(run.result < 1000, "the count was reached before the wait");
    }
}
