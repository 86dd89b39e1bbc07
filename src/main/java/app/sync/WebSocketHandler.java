package app.sync;

/**
 * Starts and stops the web socket that pushes updates.
 */
public interface WebSocketHandler {

    void start();

    void stop();
}
