/*
 * Tests two things. A logger injected by name writes to the shared log file and sends each level
 * to the right stream, depending on the debug and silent flags. ErrorResponse's text form lists
 * only the fields that are present. capture swaps System.out and System.err for two buffers while
 * the logging runs.
 */
package app.sync;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;
import de.ixvirex.rpdb.shared.inject.Inject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggingTest {

    /**
     * The injector fills this field. Its name, LoggingTest, is expected to show up as
     * "[LoggingTest" in the log file.
     */
    static class Holder {
        @Inject(name = "LoggingTest")
        AbstractLogger logger;
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private void capture(Runnable logging) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // Autoflush pushes each line into the buffers at once. The finally block restores the real
        // streams even if the logging throws.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            logging.run();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    private static int count(ByteArrayOutputStream stream, String text) {
        // The text is used as a regex. The limit -1 keeps trailing empty pieces, so the number of
        // matches is the piece count minus one, even when a match ends the output. For example, "a
        // x b x" split on "x" gives 3 pieces, so 2 matches.
        return stream.toString().split(text, -1).length - 1;
    }

    @Test
    void injectedLoggerWritesTheFileAndRoutesTheLevels() throws Exception {
        Config config = new Config();
        config.settings.put("logs", TestServer.LOGS);
        // The injector is built by hand with a Config, a ResponseHandler and the binding from
        // AbstractLogger to ConsoleLogger, which are what it has to build Holder's logger.
        DependencyInjector injector = new DependencyInjector(new ConsoleLogger("InjectionFactory"));
        injector.register(Config.class, config);
        injector.register(ResponseHandler.class, new ResponseHandler());
        injector.bind(AbstractLogger.class, ConsoleLogger.class);
        AbstractLogger logger = injector.create(Holder.class, null, false).logger;

        // Expected routing: "i" goes to out and "w" to err. "d" is hidden until config.debug is
        // set. "ee" goes to err and is still shown after config.silent is set.
        capture(() -> {
            logger.log("i", "info line");
            logger.log("w", "warning line");
            logger.log("d", "hidden debug line");
            logger.log("ee", "shown error");
            config.debug = true;
            logger.log("d", "shown debug line");
            config.silent = true;
            logger.log("ee", "silent error");
        });

        assertEquals(1, count(out, "info line"));
        assertEquals(0, count(err, "info line"));
        assertEquals(1, count(err, "warning line"));
        assertEquals(0, count(out, "warning line"));
        assertEquals(0, count(out, "hidden debug line") + count(err, "hidden debug line"));
        assertEquals(1, count(out, "shown debug line"));
        assertEquals(1, count(err, "shown error"));
        assertEquals(1, count(err, "silent error"));
        assertEquals(0, count(out, "error"));
        // All clients and loggers share TestServer.LOGS, and the file is named ".log" inside it.
        String file = Files.readString(Path.of(TestServer.LOGS, ".log"));
        assertTrue(file.contains("[LoggingTest") && file.contains("info line") && file.contains("shown error"), file);
    }

    @Test
    void errorResponseTextShowsOnlyThePartsThatAreThere() {
        ErrorResponse full = ErrorResponse.fromJson("{\"error\":{\"message\":\"Invalid\",\"id\":\"bad\",\"code\":400,"
                + "\"path\":\"/api/entries\",\"detailedErrorDescription\":\"no date\",\"line\":\"12\",\"file\":\"a.php\","
                + "\"backtrace\":[\"t1\",\"t2\",\"t3\",\"t4\",\"t5\",\"t6\",\"t7\"]}}");
        // The ">" argument starts every line. The file and line number are joined as a.php#12.
        String text = full.toString(">");
        assertTrue(text.contains("> Message -> Invalid\n") && text.contains("> Path  \t-> /api/entries\n")
                && text.contains("> Detail -> no date\n") && text.contains("> File \t-> a.php#12\n"), text);
        // The backtrace has seven items. The expected text shows the sixth and not the seventh.
        assertTrue(text.contains("t6") && !text.contains("t7"), text);

        String plain = ErrorResponse.fromJson("{\"error\":{\"message\":\"Invalid\",\"code\":401,\"detailedErrorDescription\":\" \"}}").toString();
        // With no prefix, every line starts with a space. A missing id prints as null. A detail of
        // only a space is left out like the path and the trace.
        assertEquals(" Message -> Invalid\n ID    \t-> null\n Code  \t-> 401\n", plain);
        assertFalse(plain.contains("Path") || plain.contains("Detail") || plain.contains("trace"));
    }
}
