/*
 * A plain holder with one public field, the API key.
 */
package app.sync;

/**
 * The user's credentials, read from the config file.
 */
public class UserConfig {

    public String apiKey;
}
