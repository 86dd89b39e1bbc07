package app;

import app.sync.ApiClient;
import app.sync.AppContext;
import app.sync.Initializable;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Registers the client of the entry server's API.
 */
public class ApiModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().create(ApiClient.class, null, true);
    }
}
