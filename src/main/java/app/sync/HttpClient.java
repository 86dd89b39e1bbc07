package app.sync;

import okhttp3.OkHttpClient;

/**
 * An OkHttp client together with the ping interval of its web sockets.
 */
public final class HttpClient {

    final OkHttpClient okHttp;
    public final int pingIntervalMillis;

    HttpClient(OkHttpClient okHttp) {
        this.okHttp = okHttp;
        this.pingIntervalMillis = okHttp.pingIntervalMillis();
    }
}
