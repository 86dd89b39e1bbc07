package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * The client's web socket: the connection of the WebSocketManager.
 */
public class AppWebSocketHandler implements WebSocketHandler {

    @Inject
    private WebSocketManager manager;

    @Override
    public void start() {
        manager.connect();
    }

    @Override
    public void stop() {
        manager.disconnect();
    }
}
