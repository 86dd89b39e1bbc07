package app.sync;

import java.util.Base64;
import java.util.List;
import java.util.Random;

/**
 * A web socket of the client: OkHttp's socket once the call is started, with the listener that
 * receives its events.
 */
public final class RealSocketConnection implements SocketConnection {

    static final List<HttpProtocol> ONLY_HTTP1 = List.of(HttpProtocol.HTTP_1_1);

    final HttpRequest originalRequest;
    final SocketEventListener listener;
    final String key;
    SocketCall call;
    volatile boolean open;

    public RealSocketConnection(HttpRequest request, SocketEventListener listener, Random random, long pingMillis) {
        this.originalRequest = request;
        this.listener = listener;
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        this.key = Base64.getEncoder().encodeToString(nonce);
    }

    @Override
    public boolean send(String text) {
        return call.socket.send(text);
    }

    /**
     * Closes an open socket; a socket that is not open yet is cancelled.
     */
    @Override
    public void close(int code, String reason) {
        if (open)
            call.socket.close(code, reason);
        else
            call.socket.cancel();
    }
}
