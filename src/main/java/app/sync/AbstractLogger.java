package app.sync;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * Wraps a logback logger named by the constructor. All instances share one static rolling file
 * appender; each adds its own stdout and stderr console appenders.
 */
public abstract class AbstractLogger implements Initializable {

    @Inject
    Config config;

    @Inject
    private ResponseHandler response;

    private String name;
    private Logger logbackLogger;

    private volatile boolean configured = false;
    private volatile boolean debugMode = false;

    static private RollingFileAppender<ILoggingEvent> fileAppender;

    public AbstractLogger(String name) {
        this.name = name;
    }

    @Override
    public final void init() {
        this.setupAppenders(false);
    }

    private static Object fileLock = new Object();

    /**
     * init passes false, so a failure stays silent; the lazy retry from logInternal passes true
     * and reports it.
     */
    private synchronized void setupAppenders(boolean logErrors) {
        LoggerContext loggerContext =
                (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoderConsole = new PatternLayoutEncoder();
        encoderConsole.setContext(loggerContext);
        String consolePattern =
                "%cyan(%-12date{yyyy-MM-dd HH:mm:ss.SSS}) %highlight([%-5level]) %yellow([%-15.15(%thread))] %magenta(%-25.25([%replace(%replace(%file){'.java', ''}){'.kt', ''}:%line)]) %boldCyan(-) %msg%n";
        String filePattern =
                "%-12date{yyyy-MM-dd HH:mm:ss.SSS} [%-5level] [%-15.15(%thread)] %-25.25([%replace(%replace(%file){'.java', ''}){'.kt', ''}:%line)] - %msg%n";
        // For classes whose canonical name lacks "ogger", the source column shows the logger name
        // instead of the file name.
        if (!this.getClass().getCanonicalName().contains("ogger")) {
            consolePattern = consolePattern.replace("(%file)", "(%logger)");
            filePattern = filePattern.replace("(%file)", "(%logger)");
        }
        encoderConsole.setPattern(consolePattern);
        encoderConsole.start();

        System.setProperty("logback.ContextSelector", AbstractLogger.class.getName());

        synchronized (fileLock) {
            // The file appender is built once per JVM under fileLock. If the "logs" setting is
            // missing it stays null, so a later instance tries again.
            if (fileAppender == null) {
                PatternLayoutEncoder encoderFile = new PatternLayoutEncoder();
                encoderFile.setContext(loggerContext);

                encoderFile.setPattern(filePattern);
                encoderFile.start();

                fileAppender = new RollingFileAppender<>();
                fileAppender.setContext(loggerContext);
                fileAppender.setName("RPdb.log");
                fileAppender.setEncoder(encoderFile);
                fileAppender.setAppend(true);

                try {
                    if (this.config.getSetting("logs") == null)
                        throw new Exception();
                } catch (Exception e) {
                    fileAppender = null;
                    if (logErrors)
                        this.writeToConsole(LogLevel.ERROR,
                                "Cannot create logger...\n" + stackTraceOf(e), true);
                    return;
                }

                // Writes to "<logs><separator>.log" and rolls to -1.log … -3.log once a file
                // passes 750000 bytes, so at most four files of about 750 kB are kept.
                fileAppender.setFile(this.config.getSetting("logs") + this.config.separator + ".log");

                FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
                rollingPolicy.setContext(loggerContext);
                rollingPolicy.setParent(fileAppender);
                rollingPolicy.setFileNamePattern(
                        this.config.getSetting("logs") + this.config.separator + "-%i.log");
                rollingPolicy.setMinIndex(1);
                rollingPolicy.setMaxIndex(3);
                rollingPolicy.start();

                fileAppender.setRollingPolicy(rollingPolicy);

                SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
                triggeringPolicy.setContext(loggerContext);
                triggeringPolicy.setMaxFileSize(new FileSize(750000));
                triggeringPolicy.start();

                fileAppender.setTriggeringPolicy(triggeringPolicy);
                fileAppender.start();
            }
        }

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(loggerContext);
        consoleAppender.setName("console");
        consoleAppender.setEncoder(encoderConsole);
        // Each console appender gets a LevelFilter with its own flag, false for System.out and
        // true for System.err.
        consoleAppender.addFilter(new LevelFilter(false, this.config));
        consoleAppender.setTarget("System.out");
        consoleAppender.setWithJansi(false);
        consoleAppender.start();

        ConsoleAppender<ILoggingEvent> consoleErrAppender = new ConsoleAppender<>();
        consoleErrAppender.setContext(loggerContext);
        consoleErrAppender.setName("console");
        consoleErrAppender.setEncoder(encoderConsole);
        consoleErrAppender.addFilter(new LevelFilter(true, this.config));
        consoleErrAppender.setTarget("System.err");
        consoleErrAppender.setWithJansi(false);
        consoleErrAppender.start();

        this.logbackLogger = loggerContext.getLogger(this.name);
        // Not additive, so events are not passed on to the root logger's appenders.
        this.logbackLogger.setAdditive(false);
        // Logback returns the same logger for the same name, so appenders are attached only once
        // per name.
        if (this.logbackLogger.getAppender("console") == null) {
            this.logbackLogger.addAppender(fileAppender);
            this.logbackLogger.addAppender(consoleAppender);
            this.logbackLogger.addAppender(consoleErrAppender);
        }
    }

    public final boolean isUninitialized() {
        return this.logbackLogger == null;
    }

    /**
     * Logs a message.<br>
     * Available levels are<br>
     * - "i": info<br>
     * - "w": warning<br>
     * - "e": error<br>
     * - "ee": error print<br>
     * - anything else: debug (shown only if debug is enabled)<br>
     *
     * @param level the level of the message
     * @param msg   a message to show int the log
     */
    public final void log(String level, String msg) {
        this.logInternal(toLevel(level), null, msg);
    }

    /**
     * Logs a formatted message.<br>
     * Available levels are<br>
     * - "i": info<br>
     * - "w": warning<br>
     * - "e": error<br>
     * - "ee": error print<br>
     * - anything else: debug (shown only if debug is enabled)<br>
     *
     * @param level the level of the message
     * @param msg   a message to show int the log. Message pattern as in {@link MessageFormat}
     * @param args  arguments
     */
    public final void log(String level, String msg, Object... args) {
        this.logInternal(toLevel(level), null, msg, args);
    }


    /**
     * Logs an exception.<br>
     * Available levels are<br>
     * - "i": info<br>
     * - "w": warning<br>
     * - "e": error<br>
     * - "ee": error print<br>
     * - anything else: debug (shown only if debug is enabled)<br>
     *
     * @param level     the level of the message
     * @param exception an exception to show in the log
     */
    public final void log(String level, Exception exception) {
        this.logInternal(toLevel(level), exception, "");
    }

    /**
     * Logs a message together with an exception.<br>
     * Available levels are<br>
     * - "i": info<br>
     * - "w": warning<br>
     * - "e": error<br>
     * - "ee": error print<br>
     * - anything else: debug (shown only if debug is enabled)<br>
     *
     * @param level     the level of the message
     * @param exception an exception to show in the log. The stacktrace of the exception will be written at the end of the current log line after a linebreak
     * @param msg       a message to show int the log
     */
    public final void log(String level, Exception exception, String msg) {
        this.logInternal(toLevel(level), exception, msg);
    }


    /**
     * Logs a formatted message together with an exception.<br>
     * Available levels are<br>
     * - "i": info<br>
     * - "w": warning<br>
     * - "e": error<br>
     * - "ee": error print<br>
     * - anything else: debug (shown only if debug is enabled)<br>
     *
     * @param level     the level of the message
     * @param exception an exception to show in the log. The stacktrace of the exception will be written at the end of the current log line after a linebreak
     * @param msg       a message to show int the log. Message pattern as in {@link MessageFormat}
     * @param args      arguments
     */
    public final void log(String level, Exception exception, String msg, Object... args) {
        this.logInternal(toLevel(level), exception, msg, args);
    }

    /**
     * Case and surrounding whitespace are ignored; any other text, such as "d", maps to DEBUG.
     */
    private static LogLevel toLevel(String l) {
        l = l.toLowerCase().strip();
        if (l.equals("ee")) {
            return LogLevel.ERROR_PRINT;
        } else if (l.equals("e")) {
            return LogLevel.ERROR;
        } else if (l.equals("w")) {
            return LogLevel.WARNING;
        } else if (l.equals("i")) {
            return LogLevel.INFO;
        }
        return LogLevel.DEBUG;
    }

    private void logInternal(LogLevel level, Exception exception, String msg, Object... format) {
        if (this.isUninitialized())
            setupAppenders(true);

        // The logback level is set on first use and again whenever config.debug changes.
        if ((!configured && this.logbackLogger != null && this.config != null)
                || (this.logbackLogger != null && this.config != null
                        && debugMode != this.config.debug)) {
            this.logbackLogger.setLevel(this.config.debug ? Level.DEBUG : Level.INFO);
            configured = true;
            debugMode = this.config.debug;
        }

        try {
            if (format != null && format.length != 0)
                msg = MessageFormat.format(msg.replace("'", "''"), format);
        } catch (Exception e) {
            this.log("w", e, "Failed to format log message");
        }

        // Without a config, the message goes to the console with a stack trace showing where it
        // was logged.
        if (this.config == null) {
            new Exception(msg).printStackTrace();
            this.writeToConsole(level, msg, true);
            return;
        }

        // ERROR_PRINT messages also go to the response handler unless the config is silent.
        if (!this.config.silent && this.response != null && level == LogLevel.ERROR_PRINT)
            this.response.handle(msg);

        if (!this.isUninitialized())
            this.logbackLogger.log(null, AbstractLogger.class.getCanonicalName(), level.levelValue,
                    msg, new String[]{level.tag}, exception);

        // Debug lines reach the console only in debug mode; the stack trace follows the message
        // after a line break unless the message is empty.
        if (level != LogLevel.DEBUG || this.config.debug)
            writeToConsole(level,
                    "[" + level.label + "] - " + msg + (msg.equals("") ? "" : "\n")
                            + stackTraceOf(exception),
                    level == LogLevel.ERROR_PRINT && this.config.silent);
    }

    protected abstract void writeToConsole(LogLevel level, String msg, boolean forceConsoleErr);

    private static String stackTraceOf(Exception exception) {
        if (exception == null)
            return "";

        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

}
