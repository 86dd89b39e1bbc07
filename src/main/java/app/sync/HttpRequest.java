package app.sync;

import okhttp3.Request;

/**
 * An HTTP request as OkHttp sends it.
 */
public final class HttpRequest {

    final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }

    public HttpRequestBuilder newBuilder() {
        return new HttpRequestBuilder(request.newBuilder());
    }
}
