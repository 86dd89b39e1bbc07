/*
 * Handles the events of one web socket connection and turns them into state changes and actions on
 * its WebSocketManager. Every handler that changes manager state goes through runIfCurrent, which
 * compares the connection id given at construction with the global counter, so events from a
 * socket replaced by a newer connect are ignored. Incoming text is parsed into a SocketMessage and
 * routed to UpdateManager or to ExecResponseManager. Close and failure events drive the reconnect
 * cycle: onClosing marks a live connection for rescheduling, onClosed acts on that mark, and
 * onFailure backs off, falls back to pulling and sets the shown connection message.
 */
package app.sync;

import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;
import de.ixvirex.rpdb.shared.models.Update;

public final class WebSocketListener extends SocketEventListener {

    final WebSocketManager manager;
    /**
     * Fixed at construction; connect takes it from WebSocketManager.connectionCounter, so only the
     * listener of the newest socket matches the counter.
     */
    private final long connectionId;

    public WebSocketListener(WebSocketManager manager, long connectionId) {
        this.manager = manager;
        this.connectionId = connectionId;
    }

    /**
     * Calls runnable if the current connection is this connection
     */
    private void runIfCurrent(Runnable runnable) {
        // Locks this listener, not the manager, so callbacks of one connection run one at a time;
        // manager methods called inside still take their own lock.
        synchronized (this) {
            if (WebSocketManager.connectionCounter.get() == this.connectionId) {
                runnable.run();
            }
        }
    }

    @Override
    public void onOpen(SocketConnection webSocket, HttpResponse response) {
        runIfCurrent(() -> {
            manager.state = ConnectionState.Connected;
            manager.logger.log("d", "WebSocket #{0}: opening", manager.connectionId);
        });

        super.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(final SocketConnection webSocket, final String text) {
        runIfCurrent(() -> {
            // Any message shows the connection works, so the back-off count starts over and the
            // next failure waits only 1 second again.
            if (manager.reconnectAttempts > 0) {
                manager.reconnectAttempts = 0;
            }

            try {
                // Parsing errors and any exception thrown by the handlers below end in the catch,
                // and the view is refreshed either way.
                SocketMessage message = new JsonConverter().fromJson(text, SocketMessage.class);
                manager.logger.log("d", "Received message from WebSocket #{0} with type '{1}'", connectionId, message.resolveType());
                manager.logger.log("d", "Message: " + text);

                switch (message.resolveType()) {
                    case update -> {
                        // A socket opened only for exec responses ignores updates; break leaves
                        // the switch, not the lambda, so the refresh still runs.
                        if (manager.execResponseOnly) {
                            break;
                        }
                        Update update = message.update;

                        update.parseVersionDate();
                        manager.updateManager.applyUpdate(update);
                    }
                    case noDB -> {
                        // Entries sent as noDB are added directly rather than through applyUpdate,
                        // so version and date stay as they are.
                        manager.updateManager.addEntries(message.noDB);
                    }
                    case execResponse -> {
                        /*
                        All execution response things are happening in a new Thread in case the execution takes longer
                        */
                        new Thread(() -> {
                            // Runs on a new thread so a long execution doesn't block this
                            // callback. A null result, from an unknown attribute, an entry that
                            // isn't due or a run that didn't start, sends no reply.
                            SocketExecutionResponse response = manager.updateManager.executeEntry(message.exec_response);
                            if (response != null) {
                                SocketResponse ret = new SocketResponse();
                                ret.executionResponse = response;
                                webSocket.send(new JsonConverter().toJson(ret));
                            }
                        }).start();
                    }
                    case execResponseResponse -> {
                        SocketExecutionResponse responseResponse = message.execResponseResponse;
                        if (responseResponse != null) {
                            manager.execResponseManager.dispatch(responseResponse);
                        }
                    }
                    case unknown -> manager.logger.log("w", "Unkown message type '{0}' received from WebSocket:\n{1}", message.resolveType(), text);
                }
            } catch (Exception e) {
                manager.logger.log("e", e, "Couldn't convert Update message from websocket:\n{0}", text);
            }

            manager.responseView.refresh();
        });

        super.onMessage(webSocket, text);
    }

    @Override
    public void onClosed() {
        runIfCurrent(() -> {
            manager.logger.log("d", "Websocket connection fully closed. Current state: " + manager.state.toString());

            // Any state other than Connected or Connected_Reschedule, such as Disconnected after a
            // local disconnect, just closes down without a reconnect.
            if (manager.state != ConnectionState.Connected &&
                    manager.state != ConnectionState.Connected_Reschedule)
            {
                manager.disconnect();
                return;
            }

            if (manager.state == ConnectionState.Connected_Reschedule) {
                manager.disconnect();
                // disconnect runs first so the state is no longer Connecting or Connected, which
                // scheduleReconnect would refuse. The pre-increment means a count of 0 becomes 1,
                // giving a 1 second delay.
                int seconds = WebSocketManager.computeReconnectDelay(++manager.reconnectAttempts);

                manager.scheduleReconnect(seconds * 1000);
            } else {
                manager.disconnect();
            }
        });
    }

    @Override
    public void onClosing(RealSocketConnection webSocket, int code, String reason) {
        // Logged outside runIfCurrent, so closings of replaced sockets still show up in the log.
        manager.logger.log("d", "WebSocket #{0}: Server closed the connection -> closing the connection also on the client side\n Code: {1}\n Message: {2}",
                connectionId, code, reason);

        // A MAX_CONNS_REACHED reason shows the limit message. It replaces only an empty message or
        // one of the two connection messages, so any other message stays visible.
        if (reason != null && reason.equals("MAX_CONNS_REACHED")) {
            manager.logger.log("i", "Maximum number of connections reached. Please consider an upgrade of your license");
            String noConnectionMessage = Messages.get("noWebsocketConnection");
            String maxConnsMessage = Messages.get("noWebSocketConnectionMaxConns");
            String curMessage = manager.responseView.getMessage();
            if (curMessage.equals("") || curMessage.equals(noConnectionMessage) || curMessage.equals(maxConnsMessage)) {
                manager.responseView.setMessage(maxConnsMessage);
            }
        }

        runIfCurrent(() -> {
            // Only a live connection is marked Connected_Reschedule, which onClosed turns into a
            // reconnect; after a local disconnect the state is already Disconnected and no
            // reconnect follows.
            if (manager.state == ConnectionState.Connected) {
                manager.state = ConnectionState.Connected_Reschedule;
            }
        });

        // Answers the server's close with the same code and reason.
        webSocket.close(code, reason);
    }

    @Override
    public void onFailure(SocketConnection webSocket, Throwable t, HttpResponse response) {
        String code;
        String message;
        // Without an HTTP response the throwable's message is used, or an empty text when there is
        // none, and the code stays empty.
        if (response != null) {
            code = "StatusCode: " + response.code;
            message = response.message;
        } else {
            code = "";
            message = t != null ? t.getMessage() : "";
        }

        runIfCurrent(() -> {
            // Read before the state is overwritten, so the log can tell a lost connection apart
            // from a failed attempt.
            boolean wasConnected = manager.state == ConnectionState.Connected;
            manager.state = ConnectionState.Disconnected;

            if (wasConnected) {
                manager.logger.log("i", "Lost connection to socket server #{0}\nCode: {1}\n Message: {2}", connectionId, code, message);
            } else {
                manager.logger.log("d", "Failed to connect to socket server");
            }

            // Any 4xx answer stops retrying: the socket is closed and no reconnect is scheduled.
            if (response != null && response.code >= 400 && response.code <= 499) {
                manager.disconnect();
                return;
            }

            /*
            The socket server isn't online so make sure the application doesn't get stucked. Therefore load updates by
            pulling, without changing the configured update mode
            */
            if (manager.reconnectAttempts >= 10 && manager.reconnectAttempts % 4 == 0) {
                // From the tenth attempt on, every fourth count (12, 16, 20 and so on) also pulls
                // an update, so data keeps arriving while the socket is down.
                manager.logger.log("d", "Falling back to update pulling because of no WebSocket connection");
                manager.updateManager.pullUpdate();
            }

            // Off Android the message check runs at counts 4, 8, 12 and so on, and only replaces
            // an empty message or a connection-related one. A successful ping selects the web
            // socket message and a failed one the unreachable message; the warning is logged once,
            // at count 4.
            if (manager.systemUtils.getPlatform() != Platform.ANDROID && manager.reconnectAttempts >= 4 && manager.reconnectAttempts % 4 == 0) {
                String unreachableMessage = new RegisterException().getMessage();
                String noConnectionMessage = Messages.get("noWebsocketConnection");
                String maxConnsMessage = Messages.get("noWebSocketConnectionMaxConns");
                String curMessage = manager.responseView.getMessage();
                if (curMessage.equals("") ||
                        curMessage.equals(unreachableMessage) ||
                        curMessage.equals(noConnectionMessage) ||
                        curMessage.equals(maxConnsMessage))
                {
                    manager.logger.log("d", "Checking API connection");
                    if (manager.updateManager.checkApiConnection()) {
                        if (manager.reconnectAttempts == 4) {
                            manager.logger.log("w", "Failed to establish a connection to the websocket");
                        }

                        manager.responseView.setMessage(noConnectionMessage);
                    } else {
                        if (manager.reconnectAttempts == 4) {
                            manager.logger.log("w", "Failed to establish a connection to the websocket because of no internet connection");
                        }

                        manager.responseView.setMessage(unreachableMessage);
                    }
                }
            } else if (manager.systemUtils.getPlatform() == Platform.ANDROID && manager.reconnectAttempts >= 3) {
                // On Android the message is set on every failure from count 3 on, and the warning
                // is logged once, at count 3.
                if (manager.reconnectAttempts == 3) {
                    manager.logger.log("w", "Failed to establish a connection to the websocket");
                }

                manager.responseView.setMessage(Messages.get("noWebsocketConnection"));
            }

            // Example: a failure at count 12 raises it to 13, which gives a 120 second delay, so
            // the reconnect is scheduled in 120000 ms.
            manager.reconnectAttempts++;
            int seconds = WebSocketManager.computeReconnectDelay(manager.reconnectAttempts);

            manager.scheduleReconnect(seconds * 1000);
        });

        super.onFailure(webSocket, t, response);
    }
}
