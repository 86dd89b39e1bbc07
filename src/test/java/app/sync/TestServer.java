/*
 * Holds one EntryServer on a free local port and a temporary folder for one test class. script
 * writes shell executables that record how they were called, and output reads back what they
 * recorded. writeConfig points a client's JSON config at the server's URLs and those scripts, and
 * start boots the client from such a file. It implements AutoCloseable so a single test can own
 * one in try-with-resources.
 */
package app.sync;

import app.ApiModule;
import app.CacheModule;
import app.ConfigLoader;
import app.DatabaseModule;
import app.LoggingModule;
import app.SchedulerModule;
import app.ServerModule;
import standin.EntryServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server in this process, and clients started against it as the program starts
 * them. Each client gets its own config file and data folder; all share one logs folder.
 */
final class TestServer implements AutoCloseable {

    static final String LOGS = "target/test-logs";
    static final String KEY = "test-key";

    final EntryServer server;
    final Path dir;

    TestServer() throws IOException {
        // The attributes are read from a path relative to the working directory. Only KEY is
        // accepted as an API key.
        this.server = new EntryServer(Path.of("stubs/attributes.json"), KEY);
        // Port 0 takes any free port, so apiUrl and webSocketUrl give usable values only after
        // this call.
        server.start(0);
        this.dir = Files.createTempDirectory("client");
    }

    /**
     * An executable that appends its arguments as a line to the file named after it.
     */
    Path script(String name) throws IOException {
        Path script = dir.resolve(name);
        // The first echo appends the arguments to name.out. The second prints "ran" plus the
        // arguments to stdout. For example, respond called with "now" leaves "now\n" in
        // respond.out and prints "ran now". The scripts need /bin/sh.
        Files.writeString(script, "#!/bin/sh\necho \"$@\" >> '" + dir.resolve(name + ".out") + "'\necho \"ran $@\"\n");
        script.toFile().setExecutable(true);
        return script;
    }

    String output(String name) {
        Path file = dir.resolve(name + ".out");
        try {
            // A file that does not exist yet reads as "", so tests can poll with isEmpty before
            // the script has run.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Path writeConfig(String client, String updateMode, int pullInterval, String apiKey) throws IOException {
        Path config = dir.resolve(client + ".json");
        // Each client name gets its own data folder but the same logs folder. All four executables
        // are scripts in dir, so their outputs are shared by every client of this server.
        Files.writeString(config, "{\"apiUrl\":\"" + server.apiUrl() + "\",\"webSocketUrl\":\"" + server.webSocketUrl() + "\","
                + "\"apiKey\":\"" + apiKey + "\",\"updateMode\":\"" + updateMode + "\",\"pullInterval\":" + pullInterval + ","
                + "\"settings\":{\"logs\":\"" + LOGS + "\",\"data\":\"" + dir.resolve(client + "-data") + "\"},"
                + "\"executables\":{\"echo\":\"" + script("echo") + "\",\"always\":\"" + script("always") + "\","
                + "\"nodb\":\"" + script("nodb") + "\",\"respond\":\"" + script("respond") + "\"}}");
        return config;
    }

    /**
     * Starts the client service as Startup does, with the given config file.
     */
    static AppContext start(Path config) {
        // The config path travels through a process-wide system property, so it is set right
        // before the context is built and the next start overwrites it.
        System.setProperty("config", config.toString());
        return new AppContext(ConfigLoader.class, ServerModule.class, DatabaseModule.class, ApiModule.class,
                CacheModule.class, LoggingModule.class, SchedulerModule.class, ErrorReporter.class, new String[0]);
    }

    AppContext start(String client, String updateMode, int pullInterval) throws IOException {
        return start(writeConfig(client, updateMode, pullInterval, KEY));
    }

    /**
     * Polls every 50 ms and returns true as soon as the condition holds, or false once the
     * deadline has passed. Even a zero timeout checks the condition more than once.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    @Override
    public void close() {
        server.close();
    }
}
