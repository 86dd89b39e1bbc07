/*
 * Collects execution responses for one created entry. The direct response from the create call
 * arrives through onResponse, and further responses from the websocket arrive through
 * onExecResponse. Until the direct response is known, websocket responses are buffered, because
 * their entry id can't be matched yet. Both callbacks share sendLock and a counter, and
 * awaitResponse blocks on waitLock until the expected count is reached or the timeout runs out;
 * release is called last to unregister and undo a forced connection.
 */
package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecResponseHandler implements ExecResponseListener {

    @Inject
    ExecResponseManager responseManager;
    @Inject(name = "EntryExecResponse")
    private AbstractLogger logger;
    @Inject
    WebSocketManager websocketConnection;
    @Inject
    private UpdateManager updateManager;

    /**
     * The timeout is measured from construction, so time spent on the create request counts
     * against it.
     */
    private long startTime = System.currentTimeMillis();
    private volatile SocketExecutionResponse execResponse = null;
    private Object sendLock = new Object();
    private Object waitLock = new Object();

    private List<SocketExecutionResponse> pendingResponses = new ArrayList<>();
    private AtomicInteger receivedCount = new AtomicInteger();

    boolean pretty;
    Attribute attribute;
    Integer responseCount;

    boolean needsUpdate = false;

    public final void release() {
        responseManager.removeListener(this);
        if (needsUpdate) {
            websocketConnection.disconnect();
            updateManager.startUpdates(false, null);
        }
    }

    final boolean isWaitEnabled() {
        // With no count, 0 or 1 there is no waiting, since the direct response already counts as
        // one.
        if (responseCount == null || responseCount.equals(0) || responseCount.equals(1))
            return false;
        return true;
    }

    public final void awaitResponse(Integer timeoutSec) {
        if (!isWaitEnabled())
            return;
        // A count of -1 is replaced by 100.
        if (responseCount.equals(-1))
            responseCount = 100;

        if (timeoutSec == null && attribute.execResponse != null) {
            timeoutSec = attribute.execResponse.defaultTimeout;
        }

        if (timeoutSec == null)
            timeoutSec = 60;

        // Example: a 10 second timeout with 1.5 seconds already elapsed leaves 8500 ms. With less
        // than 200 ms left, or all responses already received, no wait starts.
        long waitMs = timeoutSec * 1000 - (System.currentTimeMillis() - startTime);
        if (waitMs >= 200 &&
                receivedCount.get() < responseCount) {
            // Start waiting timeout

            Thread waitThread = new Thread(() -> {
                try {
                    Thread.sleep(waitMs);
                } catch (Exception e) {
                    return;
                }
                // Wakeup main thread
                synchronized (waitLock) {
                    waitLock.notify();
                }
            });

            waitThread.start();

            try {
                synchronized (waitLock) {
                    // A count reached after the check above has already notified.
                    if (receivedCount.get() < responseCount)
                        waitLock.wait();
                }
            } catch (Exception e) {
                logger.log("w", e, "Failed to wait for exec response");
            }

            // Clearing execResponse under sendLock means later websocket responses go to the
            // buffer instead of being printed.
            synchronized (sendLock) {
                waitThread.interrupt();
                execResponse = null;
            }
        }
    }

    public final void onResponse(SocketExecutionResponse response) {
        synchronized (sendLock) {
            execResponse = response;
            receivedCount.incrementAndGet();

            pendingResponses.stream()
                    .filter((pending) -> {
                        if (pending.entryId == response.entryId)
                            return true;
                        return false;
                    })
                    .forEach((pending) -> {
                        System.out.println(pending.describe(pretty));
                        receivedCount.incrementAndGet();
                    });
        }
    }

    @Override
    public final void onExecResponse(SocketExecutionResponse response) {
        synchronized (sendLock) {
            if (execResponse == null) {
                pendingResponses.add(response);
                return;
            }

            // Responses for other entries, and any beyond the expected count, are dropped.
            if (response.entryId != execResponse.entryId ||
                    receivedCount.get() >= responseCount)
                return;

            System.out.println(response.describe(pretty));

            // Reaching the expected count wakes awaitResponse before the timer thread does.
            if (receivedCount.incrementAndGet() >= responseCount) {
                // Abort waiting
                synchronized (waitLock) {
                    waitLock.notify();
                }
            }
        }
    }
}
