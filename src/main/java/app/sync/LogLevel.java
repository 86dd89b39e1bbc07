package app.sync;

/**
 * The levels of AbstractLogger: levelValue is the slf4j level, tag marks the event, label prefixes
 * console lines. ERROR_PRINT is an error that is shown to the user.
 */
public enum LogLevel {
    ERROR_PRINT(40, "ERROR_PRINT", "ERROR"),
    ERROR(40, "ERROR", "ERROR"),
    WARNING(30, "WARNING", "WARN"),
    INFO(20, "INFO", "INFO"),
    DEBUG(10, "DEBUG", "DEBUG");

    public final int levelValue;
    public final String tag;
    public final String label;

    LogLevel(int levelValue, String tag, String label) {
        this.levelValue = levelValue;
        this.tag = tag;
        this.label = label;
    }
}
