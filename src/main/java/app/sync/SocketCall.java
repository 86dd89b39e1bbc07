package app.sync;

import okhttp3.WebSocket;

/**
 * The upgrade call of a web socket; enqueue opens OkHttp's socket.
 */
public final class SocketCall {

    private final HttpClient client;
    private final HttpRequest request;
    volatile WebSocket socket;

    SocketCall(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    public void enqueue(SocketUpgradeCallback callback) {
        this.socket = client.okHttp.newWebSocket(request.request, callback);
    }
}
