package app.sync;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows errors on stderr; as a module it reports every uncaught exception.
 */
public class ErrorReporter implements Initializable {

    @Override
    public void init() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            report(Messages.get("error_uncaught", thread.getName()) + "\n" + trace);
        });
    }

    public static void report(String error) {
        System.err.println(error);
    }
}
