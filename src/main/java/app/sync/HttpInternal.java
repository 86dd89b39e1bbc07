package app.sync;

/**
 * Creates the calls that the HTTP layer does not expose to the rest of the client.
 */
public final class HttpInternal {

    public static final HttpInternal instance = new HttpInternal();

    private HttpInternal() {
    }

    public SocketCall newWebSocketCall(HttpClient client, HttpRequest request) {
        return new SocketCall(client, request);
    }
}
