/*
 * Opens and tracks the web socket that carries updates and execution requests, and holds the
 * state, attempt count and connection id that its listener reads and writes. init builds an HTTP
 * client that carries the API key and client headers, or no client when there is no key. connect
 * rebuilds that client, closes any old socket, builds a handshake request with the current update
 * version and enqueues it with a new WebSocketListener. Each connect draws a new id from the
 * static counter, so listeners of older sockets stop acting. scheduleReconnect and
 * computeReconnectDelay give the back-off, and forceConnect opens a socket meant only for
 * execution responses.
 */
package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;

import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class to manage WebSocket connections
 */
public class WebSocketManager implements Initializable {

    /**
     * Static, so ids are unique across instances; a listener compares its own id with this value
     * to know whether it is still current.
     */
    static final AtomicLong connectionCounter = new AtomicLong(0L);

    private HttpClient httpClient;
    /**
     * Counts failed or deferred attempts; the listener resets it to 0 on any message, and
     * computeReconnectDelay turns it into a wait.
     */
    public int reconnectAttempts = 0;
    private SocketConnection socket;
    /**
     * Null until the first connect, which treats null like Disconnected.
     */
    public ConnectionState state;
    long connectionId = 0L;
    protected boolean active = true;
    @Inject(name = "WebSocketConnection") AbstractLogger logger;
    @Inject private UserConfig userConfig;
    @Inject private Config globalConfig;
    @Inject private Scheduler scheduler;
    @Inject SystemUtils systemUtils;
    @Inject UpdateManager updateManager;
    @Inject ResponseHandler responseView;
    @Inject ExecResponseManager execResponseManager;

    public WebSocketManager() {
        super();
    }

    public WebSocketHandler callback;

    @Override
    public final void init() {
        // Without a usable API key httpClient stays null, which connect reports as a missing key.
        if (this.userConfig.apiKey == null || this.userConfig.apiKey.isBlank()) {
            this.httpClient = null;
            return;
        }
        var b = new HttpClientBuilder()
                .readTimeout(20, TimeUnit.SECONDS);

        // Android pings every 9 minutes, other platforms every 2 minutes
        long pingInterval = 2;
        if (this.systemUtils.getPlatform() == Platform.ANDROID) {
            pingInterval = 9;
        }
        // Stored as pingIntervalMillis, which connect passes on to the socket.
        b.pingIntervalMillis = HttpUtil.checkDuration("interval", pingInterval, TimeUnit.MINUTES);

        // The Client-Date header is captured when init runs; because connect calls init each time,
        // it holds the time of that connect.
        b.connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor("Java-Client", "true"))
                .addInterceptor(new HeaderInterceptor("Client-Date", LocalDateTime.now().format(Entry.FORMATTER)))
                .addInterceptor(new HeaderInterceptor("X-Api-Key", this.userConfig.apiKey))
                .addInterceptor(new HeaderInterceptor("Client-Version", this.globalConfig.clientVersion));

        if (this.globalConfig.useConfigInterceptor()) {
            b.addInterceptor(new ConfigInterceptor(this.globalConfig.getInterceptorConfig()));
        }

        this.httpClient = b.build();
    }

    public final synchronized WebSocketManager connect() {
        // An opening or open socket is returned as it is, so repeated calls don't open a second
        // one.
        if (this.state == ConnectionState.Connecting ||
                this.state == ConnectionState.Connected)
        {
            return this;
        }

        if (this.state == ConnectionState.Scheduled) {
            // Cancels the pending reconnect job so it can't fire after this call.
            this.scheduler.cancel();
        }

        // Any previous socket is closed first. Closing it clears execResponseOnly, so the flag is
        // set again as it was, e.g. by forceConnect.
        boolean onlyExecResponse = this.execResponseOnly;
        this.disconnect();
        this.execResponseOnly = onlyExecResponse;

        // Check if application is loaded
        if (this.waitsForData()) {
            // Until the first update is loaded, the connect is deferred with back-off; for
            // example, a count of 2 becomes 3, which means a 5 second wait.
            reconnectAttempts++;
            int sec = computeReconnectDelay(reconnectAttempts);
            logger.log("d", "Tried to open a WebSocket connection, but didn't loaded the data yet");
            this.scheduleReconnect(sec * 1000);
            return this;
        }


        if (this.globalConfig.webSocketUrl == null) {
            logger.log("d", "Tried to pen an WebSocket connection, but didn't setup an URL already");

            // Returns null rather than this when the URL, or below the API key, is missing, and no
            // reconnect is scheduled in those cases.
            return null;
        }

        /*
        The httpClient can be null as it only gets initialized when there is an api key in the userConfig,
        so initialize it again before connecting
         */
        this.init();

        if (this.httpClient == null) {
            logger.log("d", "Tried to pen an WebSocket connection, but no API key was found");

            return null;
        }

        String messageAddition = "";
        // Version is -1 before the first update, and Version-Date is only sent once a date is
        // known.
        HttpRequestBuilder b = new HttpRequestBuilder()
                .url(globalConfig.webSocketUrl)
                .addHeader("Version", this.updateManager.version.toString());
        if (this.updateManager.getVersionDateText() != null) {
            b.addHeader("Version-Date", this.updateManager.getVersionDateText());
        }
        var request = b.build();

        // A socket for exec responses only replaces the request with Version -1 and no date
        // header.
        if (this.execResponseOnly) {
            messageAddition = " (only for exec response)";
            request = new HttpRequestBuilder()
                    .url(globalConfig.webSocketUrl)
                    .addHeader("Version", "-1")
                    .build();
        }

        // The state and the new id are set before the listener is created, so its callbacks
        // compare against this id.
        this.state = ConnectionState.Connecting;
        long newConnectionId = connectionCounter.incrementAndGet();
        this.connectionId = newConnectionId;
        logger.log("d", "Creating new WebSocket{0} #{1}", messageAddition, this.connectionId);

        var listener = new WebSocketListener(this, newConnectionId);
        HttpClient client = this.httpClient;
        RealSocketConnection webSocket = new RealSocketConnection(request, listener, new Random(), client.pingIntervalMillis);

        // Client for the upgrade request, restricted to HTTP/1.1
        HttpClientBuilder socketClientBuilder = new HttpClientBuilder(client);
        HttpEventListener eventListener = HttpEventListener.NONE;
        if (eventListener == null) {
            throw new NullPointerException("eventListener == null");
        }
        socketClientBuilder.eventListenerFactory = HttpEventListener.factory(eventListener);
        // The checks below reject a protocol list that has neither HTTP/1.1 nor h2 prior
        // knowledge, mixes h2 prior knowledge with others, or contains HTTP/1.0 or null; SPDY_3 is
        // then dropped.
        List<HttpProtocol> protocols = new ArrayList<>(RealSocketConnection.ONLY_HTTP1);
        if (!protocols.contains(HttpProtocol.H2_PRIOR_KNOWLEDGE) && !protocols.contains(HttpProtocol.HTTP_1_1)) {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: "
                    .concat(String.valueOf(protocols)));
        }
        if (protocols.contains(HttpProtocol.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1) {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: "
                    .concat(String.valueOf(protocols)));
        }
        if (protocols.contains(HttpProtocol.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: ".concat(String.valueOf(protocols)));
        }
        if (protocols.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocols.remove(HttpProtocol.SPDY_3);
        socketClientBuilder.protocols = Collections.unmodifiableList(protocols);
        HttpClient socketClient = socketClientBuilder.build();

        // The WebSocket handshake headers, version 13, with the key generated for this socket.
        HttpRequest upgradeRequest = webSocket.originalRequest.newBuilder()
                .header("Upgrade", "websocket")
                .header("Connection", "Upgrade")
                .header("Sec-WebSocket-Key", webSocket.key)
                .header("Sec-WebSocket-Version", "13")
                .build();
        // The call runs asynchronously and SocketUpgradeCallback receives the answer; socket is
        // stored so that disconnect can close it.
        webSocket.call = HttpInternal.instance.newWebSocketCall(socketClient, upgradeRequest);
        webSocket.call.enqueue(new SocketUpgradeCallback(webSocket, upgradeRequest));
        this.socket = webSocket;

        return this;
    }

    /**
     * Set by forceConnect and cleared by disconnect; it changes the handshake request, skips the
     * wait for data and makes the listener ignore updates.
     */
    volatile boolean execResponseOnly = false;

    /**
     * True while no update is loaded and the socket is not one for exec responses only.
     */
    private boolean waitsForData() {
        // Example: version -1, no date and a normal socket give true; any loaded update, or
        // execResponseOnly set, gives false.
        return this.updateManager.version.equals(-1L) && this.updateManager.getVersionDateText() == null && !this.execResponseOnly;
    }

    /**
     * Connect to web socket that only handles execution responses
     */
    public final synchronized WebSocketManager forceConnect() {
        execResponseOnly = true;
        return connect();
    }

    public final synchronized void disconnect() {
        // Does nothing when no socket is open, leaving state and execResponseOnly unchanged. The
        // state becomes Disconnected before the close, so this connection's onClosing and onClosed
        // don't schedule a reconnect. Code 1000 is the normal WebSocket close code.
        if (this.socket != null) {
            this.state = ConnectionState.Disconnected;
            logger.log("d", "WebSocket #{0}: closing", connectionId);
            this.socket.close(1000, "");
            this.socket = null;
            this.execResponseOnly = false;
        }
    }

    public final synchronized void scheduleReconnect(long ms) {
        // Refuses while a socket is opening or open, so it never replaces a live connection.
        if (state == ConnectionState.Connecting || state == ConnectionState.Connected) {
            logger.log("d", "Don't scheduled a reconnect because still conected");
            return;
        }

        state = ConnectionState.Scheduled;
        logger.log("d", "Scheduled a reconnect in {0} seconds", ms/1000);
        // Only one reconnect is pending at a time: any earlier job is cancelled, and the Scheduled
        // state lets connect cancel this one.
        this.scheduler.cancel();
        // The base unit of MILLI_OF_DAY is milliseconds, so ms is added as milliseconds. Until the
        // first update is loaded, each attempt pulls it first, outside this lock.
        this.scheduler.schedule(() -> {
            if (waitsForData())
                updateManager.pullUpdate();
            // connect is synchronized, so the job waits for any running connect or disconnect to
            // finish.
            connect();
        }, LocalDateTime.now().plus(ms, ChronoField.MILLI_OF_DAY.getBaseUnit()));
    }

    /**
     * Maps the attempt count to seconds, and counts of 1 or below give 1. Examples: 2 and 3 give
     * 5, 4 gives 10, 7 gives 120 and 101 gives 1800. Callers multiply the result by 1000 for
     * scheduleReconnect.
     */
    public static int computeReconnectDelay(int reconnectAttempts) {
        int delay = 1;

        if (reconnectAttempts > 100) {
            delay = 1_800; // 30 minutes
        } else if (reconnectAttempts > 80) {
            delay = 1_200; // 20 minutes
        } else if (reconnectAttempts > 60) {
            delay = 900; // 15 minutes
        } else if (reconnectAttempts > 30) {
            delay = 600; // 10 minutes
        } else if (reconnectAttempts > 15) {
            delay = 300; // 5 minutes
        } else if (reconnectAttempts > 6) {
            delay = 120; // 2 minutes
        } else if (reconnectAttempts > 3) {
            delay = 10;
        } else if (reconnectAttempts > 1) {
            delay = 5;
        }

        return delay;
    }
}
