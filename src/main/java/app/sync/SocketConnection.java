package app.sync;

/**
 * An open or opening web socket.
 */
public interface SocketConnection {

    boolean send(String text);

    void close(int code, String reason);
}
