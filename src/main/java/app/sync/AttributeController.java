package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;

import java.util.List;

/**
 * Loads the attributes into the provider.
 */
public class AttributeController {

    @Inject
    public AttributeProvider provider;
    @Inject
    private OfflineEntryStorage storage;
    @Inject(name = "AttributeController")
    private AbstractLogger logger;

    public volatile AttributeCareMode mode = AttributeCareMode.NONE;

    /**
     * Loads the attributes unless they are loaded and force is not set. When the server cannot
     * be reached the offline copy is used; false (after one error line) when neither is there.
     */
    public boolean load(boolean force) {
        if (!force && mode != AttributeCareMode.NONE)
            return true;
        try {
            provider.setAttributes(provider.fetchAttributes());
            mode = AttributeCareMode.API_CARED;
        } catch (RegisterException e) {
            List<Attribute> offline = storage.loadAttributes();
            if (offline == null) {
                logger.log("ee", e.getMessage());
                return false;
            }
            logger.log("w", Messages.get("offline_used", e.getMessage()));
            provider.setAttributes(offline);
            mode = AttributeCareMode.OFFLINE_CARED;
        } catch (ApiException e) {
            logger.log("ee", e.getMessage());
            return false;
        }
        provider.notifyChanged();
        return true;
    }
}
