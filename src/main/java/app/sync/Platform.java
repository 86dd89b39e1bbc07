package app.sync;

public enum Platform {
    WINDOWS,
    MAC,
    LINUX,
    ANDROID
}
