package app.sync;

/**
 * The user's output settings, read from the config file.
 */
public class Settings {

    /**
     * Prints execution responses without labels and separator lines.
     */
    public boolean plainOutput = false;
}
