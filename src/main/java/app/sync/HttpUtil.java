package app.sync;

import java.util.concurrent.TimeUnit;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Returns the duration in milliseconds; it must not be negative or too large for an int, and a
     * non-zero duration must not round to zero.
     */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        if (duration < 0)
            throw new IllegalArgumentException(name + " < 0");
        if (unit == null)
            throw new NullPointerException("unit == null");
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE)
            throw new IllegalArgumentException(name + " too large.");
        if (millis == 0 && duration > 0)
            throw new IllegalArgumentException(name + " too small.");
        return (int) millis;
    }
}
