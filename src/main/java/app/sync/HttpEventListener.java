package app.sync;

import okhttp3.EventListener;

/**
 * An OkHttp event listener for the calls of a client.
 */
public final class HttpEventListener {

    public static final HttpEventListener NONE = new HttpEventListener(EventListener.NONE);

    private final EventListener listener;

    private HttpEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * A factory that hands the same listener to every call.
     */
    public static EventListener.Factory factory(HttpEventListener listener) {
        return call -> listener.listener;
    }
}
