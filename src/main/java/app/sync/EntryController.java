package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads the entries into the provider and creates, updates and deletes them on the server. A
 * failed call shows one error line and returns null.
 */
public class EntryController extends ApiConsumer {

    @Inject
    public EntryProvider provider;
    @Inject
    private ApiClient apiClient;
    @Inject
    private OfflineEntryStorage storage;
    @Inject(name = "EntryController")
    private AbstractLogger logger;

    volatile AttributeCareMode mode = AttributeCareMode.NONE;

    public void setCareMode(AttributeCareMode mode) {
        this.mode = mode;
    }

    /**
     * The entries, loaded unless they are loaded and force is not set. When the server cannot be
     * reached the offline copy is used; null (after one error line) when neither is there.
     */
    public List<Entry> loadEntries(boolean force) {
        if (!force && mode != AttributeCareMode.NONE)
            return provider.getEntries();
        try {
            provider.setEntries(provider.fetchEntries(new EntryFilter(null, null, null, null, false, null, null, null, null)));
            mode = AttributeCareMode.API_CARED;
        } catch (RegisterException e) {
            List<Entry> offline = storage.loadEntries();
            if (offline == null) {
                logger.log("ee", e.getMessage());
                return null;
            }
            logger.log("w", Messages.get("offline_used", e.getMessage()));
            provider.setEntries(offline);
            mode = AttributeCareMode.OFFLINE_CARED;
        } catch (ApiException e) {
            logger.log("ee", e.getMessage());
            return null;
        }
        provider.notifyChanged();
        return provider.getEntries();
    }

    public Entry create(Entry entry) {
        return request(() -> {
            Entry created = execute(apiClient.create(EntryApi.class).create(entry, null), null).body();
            logger.log("i", Messages.get("entry_created", created.id, created.dateTime.format(Entry.FORMATTER)));
            return created;
        });
    }

    /**
     * Creates the entry and has the server wait for the first client that runs it, up to the
     * timeout (else the attribute's default timeout, else 60 seconds).
     */
    public SocketExecutionResponse createWithResponse(Entry entry, Integer timeoutSec) {
        Integer defaultTimeout = entry.attribute.execResponse.defaultTimeout;
        int wait = timeoutSec != null ? timeoutSec : defaultTimeout != null ? defaultTimeout : 60;
        return request(() -> {
            Entry created = execute(apiClient.create(EntryApi.class, wait + 10).create(entry, wait), wait + 10).body();
            if (created.socketExecutionResponse == null)
                throw new Exception(Messages.get("entry_noResponse", wait));
            return created.socketExecutionResponse;
        });
    }

    public Entry update(Entry entry) {
        return request(() -> {
            Entry updated = execute(apiClient.create(EntryApi.class).update(entry.id, entry), null).body();
            logger.log("i", Messages.get("entry_updated", 1));
            return updated;
        });
    }

    public List<Entry> updateAll(List<Entry> entries) {
        return request(() -> {
            List<Entry> updated = execute(apiClient.create(EntryApi.class).updateAll(entries), null).body();
            logger.log("i", Messages.get("entry_updated", updated.size()));
            return updated;
        });
    }

    /**
     * Returns the ids of the deleted entries.
     */
    public List<Long> delete(EntryFilter filter) {
        return request(() -> {
            List<Long> deleted = execute(apiClient.create(EntryApi.class).delete(filter.toQuery()), null).body();
            logger.log("i", Messages.get("entry_deleted", deleted.size()));
            return deleted;
        });
    }

    private <T> T request(Callable<T> call) {
        try {
            checkApiConfig();
            return call.call();
        } catch (Exception e) {
            logger.log("d", e);
            logger.log("ee", e.getMessage());
            return null;
        }
    }
}
