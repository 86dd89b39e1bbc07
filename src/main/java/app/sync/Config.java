package app.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's settings, read from the config file by ConfigLoader.
 */
public class Config {

    public String apiUrl;
    public String webSocketUrl;
    public UpdateMode updateMode = UpdateMode.PULL;
    /**
     * Seconds between two pulls; 0 pulls only at start.
     */
    public int pullInterval = 60;
    public boolean debug = false;
    public boolean silent = false;
    public boolean logParameters = false;
    public String clientVersion = "1.0";
    public String separator = File.separator;
    /**
     * Folders of the client: "logs" and "data".
     */
    public Map<String, String> settings = new HashMap<>(Map.of("logs", "logs", "data", "data"));
    /**
     * Attribute name -> executable on this machine.
     */
    public Map<String, String> executables = new HashMap<>();
    /**
     * Extra headers sent with every request.
     */
    public Map<String, String> headers = new HashMap<>();

    private final transient List<UpdateManager> listeners = new ArrayList<>();

    public String getSetting(String key) {
        return settings.get(key);
    }

    public void registerListener(UpdateManager listener) {
        listeners.add(listener);
    }

    /**
     * Runs the listeners after the config file has been read again.
     */
    public void notifyChanged() {
        listeners.forEach(UpdateManager::onConfigChanged);
    }

    public boolean useConfigInterceptor() {
        return headers != null && !headers.isEmpty();
    }

    public Map<String, String> getInterceptorConfig() {
        return headers;
    }
}
