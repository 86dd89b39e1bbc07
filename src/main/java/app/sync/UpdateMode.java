/*
 * Two-value switch between timed polling and socket push.
 */
package app.sync;

/**
 * How updates reach the client: pulled every pullInterval seconds, or pushed over a web socket.
 */
public enum UpdateMode {
    PULL,
    WEBSOCKET
}
