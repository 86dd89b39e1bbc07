/*
 * Forwards OkHttp's socket callbacks to the app. Each OkHttp event goes to the SocketEventListener
 * held by the RealSocketConnection given at construction, and OkHttp's Response is wrapped in an
 * HttpResponse on the way.
 */
package app.sync;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * OkHttp's listener of one socket: forwards each event to the connection's SocketEventListener.
 */
public final class SocketUpgradeCallback extends WebSocketListener {

    private final RealSocketConnection connection;

    public SocketUpgradeCallback(RealSocketConnection connection, HttpRequest request) {
        this.connection = connection;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The open flag is set before the listener runs, so code inside onOpen already sees the
        // connection as open.
        connection.open = true;
        connection.listener.onOpen(connection, new HttpResponse(response));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        connection.listener.onMessage(connection, text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        connection.listener.onClosing(connection, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        connection.listener.onClosed();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // OkHttp may pass no response on failure, so null stays null instead of being wrapped.
        connection.listener.onFailure(connection, t, response == null ? null : new HttpResponse(response));
    }
}
