package app.sync;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Arrays;

/**
 * Splits the console output: the err appender takes WARN and ERROR, the out appender the rest.
 * Debug lines pass only in debug mode, and error prints are left to the ResponseHandler.
 */
public class LevelFilter extends Filter<ILoggingEvent> {

    private final boolean err;
    private final Config config;

    public LevelFilter(boolean err, Config config) {
        this.err = err;
        this.config = config;
        start();
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        Object[] tags = event.getArgumentArray();
        if (tags != null && Arrays.asList(tags).contains(LogLevel.ERROR_PRINT.tag))
            return FilterReply.DENY;
        if (event.getLevel() == Level.DEBUG && !config.debug)
            return FilterReply.DENY;
        return event.getLevel().isGreaterOrEqual(Level.WARN) == err ? FilterReply.NEUTRAL : FilterReply.DENY;
    }
}
