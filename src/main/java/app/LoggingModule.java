package app;

import app.sync.AbstractLogger;
import app.sync.AppContext;
import app.sync.ConsoleLogger;
import app.sync.Initializable;
import app.sync.ResponseHandler;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Binds the loggers to the console logger and registers the status view.
 */
public class LoggingModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().bind(AbstractLogger.class, ConsoleLogger.class);
        app.getInjector().create(ResponseHandler.class, null, true);
    }
}
