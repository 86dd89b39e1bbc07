package app.sync;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.EntryFilter;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The list of entries, kept in the order they run, each pointing at the loaded attribute.
 */
public class EntryProvider extends ApiConsumer {

    @Inject
    private ApiClient apiClient;
    @Inject
    private OfflineEntryStorage storage;
    @Inject
    private AttributeProvider attributes;

    public final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries that the server pushed without storing them (noDB).
     */
    public final List<Entry> newEntries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Told after every change of the list.
     */
    public final List<Updatable> updatables = new CopyOnWriteArrayList<>();
    /**
     * Set once the list was loaded (from the server or the saved copy); only then is it saved.
     */
    private volatile boolean loaded;

    public List<Entry> getEntries() {
        return entries;
    }

    public Entry findEntry(Long id) {
        synchronized (entries) {
            return entries.stream().filter(e -> Objects.equals(e.id, id)).findFirst().orElse(null);
        }
    }

    public boolean hasEntry(Long id) {
        return findEntry(id) != null;
    }

    public void removeEntry(Long id) {
        entries.removeIf(e -> Objects.equals(e.id, id));
    }

    public void setEntries(List<Entry> list) {
        synchronized (entries) {
            entries.clear();
            entries.addAll(list);
        }
        loaded = true;
    }

    /**
     * The server's entries that the filter selects.
     */
    public List<Entry> fetchEntries(EntryFilter filter) throws ApiException, RegisterException {
        checkApiConfig();
        List<Entry> list = execute(apiClient.create(EntryApi.class).getEntries(filter.toQuery()), null).body();
        list.forEach(this::link);
        return list;
    }

    /**
     * Hands the ids of passed execute-always entries to the server.
     */
    public BulkResponse pushEntries(List<Long> ids) throws ApiException, RegisterException {
        checkApiConfig();
        List<Long> copy;
        synchronized (ids) {
            copy = new ArrayList<>(ids);
        }
        return execute(apiClient.create(EntryApi.class).push(copy), null).body();
    }

    /**
     * Saves the list on this machine, once it was loaded.
     */
    public void syncEntries() {
        if (loaded)
            storage.saveEntries(entries);
    }

    /**
     * Applies the changes by id. A list that is not the server's own yet (not API_CARED) is
     * replaced by the update.
     */
    public void applyUpdate(UpdateDetails<Entry> details, EntryController controller) {
        synchronized (entries) {
            if (controller.mode != AttributeCareMode.API_CARED)
                entries.clear();
            Stream.of(details.deleted, details.deletedPre).flatMap(List::stream).forEach(e -> removeEntry(e.id));
            Stream.of(details.created, details.updated).flatMap(List::stream).forEach(e -> {
                removeEntry(e.id);
                entries.add(e);
            });
        }
        loaded = true;
    }

    /**
     * Points the entries at the loaded attributes, sorts and saves the list, then tells the
     * updatables.
     */
    public void notifyChanged() {
        synchronized (entries) {
            entries.forEach(this::link);
            entries.sort(null);
        }
        syncEntries();
        updatables.forEach(Updatable::update);
    }

    /**
     * An entry fetched with only some fields may have no attribute.
     */
    private void link(Entry entry) {
        if (entry.attribute == null)
            return;
        Attribute loaded = attributes.getById(entry.attribute.id);
        if (loaded != null)
            entry.attribute = loaded;
    }
}
