package app.sync;

import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

/**
 * Interface for classes that can register to getting dispatched on execution response
 * @see ExecResponseManager
 */
public interface ExecResponseListener {

    /**
     * Is called when an execution response was received
     * @param message Execution response message
     */
    void onExecResponse(SocketExecutionResponse message);
}
