package app;

import app.sync.AppContext;
import app.sync.AttributeProvider;
import app.sync.EntryProvider;
import app.sync.Initializable;
import de.ixvirex.rpdb.shared.inject.Inject;

/**
 * Registers the lists of attributes and entries.
 */
public class CacheModule implements Initializable {

    @Inject
    private AppContext app;

    @Override
    public void init() {
        app.getInjector().create(AttributeProvider.class, null, true);
        app.getInjector().create(EntryProvider.class, null, true);
    }
}
