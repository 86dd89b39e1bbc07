package app.sync;

/**
 * Lifecycle of the managed socket. Connected_Reschedule marks an open socket the server has
 * closed, which onClosed then reconnects.
 */
public enum ConnectionState {
    Scheduled, // Socket should get opened but the execution was scheduled
    Connecting, // A new socket is about to be opened
    Connected, // A socket is opened
    Disconnected, // The socket should be disconnected
    Connected_Reschedule, // The socket is opened but should be resheduled to reopen
}
