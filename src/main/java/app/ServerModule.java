package app;

import app.sync.AppContext;
import app.sync.AppWebSocketHandler;
import app.sync.Initializable;
import app.sync.WebSocketHandler;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Binds the web socket handler of the headless client.
 */
public class ServerModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().bind(WebSocketHandler.class, AppWebSocketHandler.class);
    }
}
