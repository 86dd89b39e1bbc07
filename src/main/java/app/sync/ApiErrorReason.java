package app.sync;

/**
 * Why an API call failed: no URL or no API key set, or the server answered with an error.
 */
public enum ApiErrorReason {
    NO_URL,
    NO_CREDENTIALS,
    SERVER_ERROR
}
