package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * The loaded attributes, each with the executable that the config names for it.
 */
public class AttributeProvider extends ApiConsumer {

    @Inject
    private ApiClient apiClient;
    @Inject
    private Config config;
    @Inject
    private OfflineEntryStorage storage;

    public final List<Attribute> attributes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Told after every change of the attributes.
     */
    public final List<Updatable> updatables = new CopyOnWriteArrayList<>();

    public Attribute getById(Long id) {
        synchronized (attributes) {
            return attributes.stream().filter(a -> Objects.equals(a.id, id)).findFirst().orElse(null);
        }
    }

    public Attribute findByName(String name) {
        synchronized (attributes) {
            return attributes.stream().filter(a -> Objects.equals(a.name, name)).findFirst().orElse(null);
        }
    }

    public List<Attribute> fetchAttributes() throws ApiException, RegisterException {
        checkApiConfig();
        return execute(apiClient.create(EntryApi.class).getAttributes(), null).body();
    }

    public void setAttributes(List<Attribute> list) {
        synchronized (attributes) {
            attributes.clear();
            attributes.addAll(list);
        }
    }

    /**
     * Puts the config's executable paths on the attributes.
     */
    public void refresh() {
        synchronized (attributes) {
            attributes.forEach(a -> a.executablePath = config.executables.get(a.name));
        }
    }

    /**
     * Applies the changes by id. Attributes that are not the server's own yet (not API_CARED) are
     * replaced by the update.
     */
    public void applyUpdate(UpdateDetails<Attribute> details, AttributeController controller) {
        synchronized (attributes) {
            if (controller.mode != AttributeCareMode.API_CARED)
                attributes.clear();
            Stream.of(details.deleted, details.deletedPre).flatMap(List::stream)
                    .forEach(a -> attributes.removeIf(loaded -> Objects.equals(loaded.id, a.id)));
            Stream.of(details.created, details.updated).flatMap(List::stream).forEach(a -> {
                attributes.removeIf(loaded -> Objects.equals(loaded.id, a.id));
                attributes.add(a);
            });
        }
    }

    /**
     * Refreshes and saves the attributes, then tells the updatables.
     */
    public void notifyChanged() {
        refresh();
        storage.saveAttributes(attributes);
        updatables.forEach(Updatable::update);
    }
}
