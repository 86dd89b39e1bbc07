/*
 * Adapter for web socket events: a subclass overrides only the callbacks it needs, and every
 * callback it leaves alone does nothing.
 */
package app.sync;

/**
 * Receives the events of a web socket; every event is ignored unless overridden.
 */
public abstract class SocketEventListener {

    public void onOpen(SocketConnection webSocket, HttpResponse response) {
    }

    public void onMessage(SocketConnection webSocket, String text) {
    }

    public void onClosing(RealSocketConnection webSocket, int code, String reason) {
    }

    public void onClosed() {
    }

    public void onFailure(SocketConnection webSocket, Throwable t, HttpResponse response) {
    }
}
