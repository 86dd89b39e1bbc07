package app.sync;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts for the user, from the resource bundle "messages".
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    private Messages() {
    }

    public static String get(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
