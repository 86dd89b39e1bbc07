package app.sync;

import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager which dispatches to all listeners when
 * an execution response message is received
 */
public class ExecResponseManager{


    public volatile List<ExecResponseListener> listeners = new ArrayList<>();

    /**
     * Listeners run on the calling thread, in list order, while the list's monitor is held. A
     * concurrent removeListener waits until dispatch finishes.
     */
    public final void dispatch(SocketExecutionResponse message) {
        synchronized (listeners) {
            listeners.forEach(listener -> listener.onExecResponse(message));
        }
    }

    public final void removeListener(ExecResponseHandler l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
}
