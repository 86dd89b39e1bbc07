package app;

import app.sync.AbstractEntryExecutor;
import app.sync.AppContext;
import app.sync.ExecutionManager;
import app.sync.Initializable;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Binds the executor that runs the entries on this machine.
 */
public class SchedulerModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().bind(AbstractEntryExecutor.class, ExecutionManager.class);
    }
}
