package app.sync;

import okhttp3.Protocol;

/**
 * The HTTP protocols a client may speak, with OkHttp's constant for each.
 */
public enum HttpProtocol {
    HTTP_1_0(Protocol.HTTP_1_0),
    HTTP_1_1(Protocol.HTTP_1_1),
    SPDY_3(Protocol.SPDY_3),
    H2_PRIOR_KNOWLEDGE(Protocol.H2_PRIOR_KNOWLEDGE);

    final Protocol protocol;

    HttpProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
