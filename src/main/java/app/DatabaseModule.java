package app;

import app.sync.AppContext;
import app.sync.Initializable;
import app.sync.OfflineEntryStorage;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Registers the storage of the client's state on this machine.
 */
public class DatabaseModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().create(OfflineEntryStorage.class, null, true);
    }
}
