package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the client's state in JSON files in the "data" folder: the executed and the
 * execute-always ids, and the last entries and attributes for working offline.
 */
public class OfflineEntryStorage {

    @Inject
    private Config config;

    private final JsonConverter json = new JsonConverter();

    public List<Long> loadExecutedIds() {
        return read("executed.json", Long[].class);
    }

    public void saveExecutedIds(List<Long> ids) {
        write("executed.json", ids);
    }

    public List<Long> loadExecuteAlwaysIds() {
        return read("executeAlways.json", Long[].class);
    }

    public void saveExecuteAlwaysIds(List<Long> ids) {
        write("executeAlways.json", ids);
    }

    public List<Entry> loadEntries() {
        return read("entries.json", Entry[].class);
    }

    public void saveEntries(List<Entry> entries) {
        write("entries.json", entries);
    }

    public List<Attribute> loadAttributes() {
        return read("attributes.json", Attribute[].class);
    }

    public void saveAttributes(List<Attribute> attributes) {
        write("attributes.json", attributes);
    }

    /**
     * Null when the file is missing or cannot be read.
     */
    private synchronized <T> List<T> read(String name, Class<T[]> type) {
        Path file = Path.of(config.getSetting("data"), name);
        if (!Files.isRegularFile(file))
            return null;
        try {
            return new ArrayList<>(Arrays.asList(json.fromJson(Files.readString(file), type)));
        } catch (IOException | RuntimeException e) {
            Application.logger.log("w", e, "Couldn't read {0}", file);
            return null;
        }
    }

    /**
     * The list is read under its own lock, as the synchronized lists of the callers need, and
     * before the storage's lock, since callers may hold the list's lock already.
     */
    private void write(String name, List<?> list) {
        Path file = Path.of(config.getSetting("data"), name);
        String text;
        synchronized (list) {
            text = json.toJson(list);
        }
        synchronized (this) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, text);
            } catch (IOException e) {
                Application.logger.log("w", e, "Couldn't save {0}", file);
            }
        }
    }
}
