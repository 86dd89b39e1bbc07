package app.sync;

/**
 * The client's logger: logback writes the console and the log file, this class only the lines
 * that must reach stderr directly.
 */
public class ConsoleLogger extends AbstractLogger {

    public ConsoleLogger(String name) {
        super(name);
    }

    @Override
    protected void writeToConsole(LogLevel level, String msg, boolean forceConsoleErr) {
        if (forceConsoleErr)
            System.err.println(msg);
    }
}
