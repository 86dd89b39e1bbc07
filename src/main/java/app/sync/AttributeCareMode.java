package app.sync;

/**
 * Where the loaded list came from: NONE (not loaded), API (being changed from the server),
 * API_CARED (the server's), OFFLINE_CARED (the copy saved on this machine).
 */
public enum AttributeCareMode {
    NONE,
    API,
    API_CARED,
    OFFLINE_CARED
}
