package app;

import app.sync.AppContext;
import app.sync.Config;
import app.sync.ErrorReporter;
import app.sync.Initializable;
import app.sync.Messages;
import app.sync.Scheduler;
import app.sync.Settings;
import app.sync.UserConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the config file (the system property "config", else config.json in the working folder)
 * into Config, UserConfig and Settings, and registers them. When the file changes while the
 * client runs, it is read into the same objects and the config's listeners run.
 */
public class ConfigLoader implements Initializable {

    @Inject
    private AppContext app;
    @Inject
    private Scheduler watcher;

    private final Config config = new Config();
    private final UserConfig userConfig = new UserConfig();
    private final Settings settings = new Settings();
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Config.class, (InstanceCreator<Config>) type -> config)
            .registerTypeAdapter(UserConfig.class, (InstanceCreator<UserConfig>) type -> userConfig)
            .registerTypeAdapter(Settings.class, (InstanceCreator<Settings>) type -> settings)
            .create();
    private File file;
    private long readAt;

    @Override
    public void init() {
        file = new File(System.getProperty("config", "config.json"));
        if (!file.isFile())
            ErrorReporter.report(Messages.get("config_notFound", file.getAbsolutePath()));
        read();
        app.getInjector().register(Config.class, config);
        app.getInjector().register(UserConfig.class, userConfig);
        app.getInjector().register(Settings.class, settings);

        watcher.schedule(() -> {
            if (file.lastModified() != readAt && read())
                config.notifyChanged();
        }, 1000, true);
    }

    /**
     * False when the file is missing or cannot be read; the objects then keep their values.
     */
    private boolean read() {
        readAt = file.lastModified();
        if (!file.isFile())
            return false;
        try {
            String json = Files.readString(file.toPath());
            gson.fromJson(json, Config.class);
            gson.fromJson(json, UserConfig.class);
            gson.fromJson(json, Settings.class);
            return true;
        } catch (IOException | JsonParseException e) {
            ErrorReporter.report(Messages.get("config_invalid", file.getAbsolutePath(), e.getMessage()));
            return false;
        }
    }
}
