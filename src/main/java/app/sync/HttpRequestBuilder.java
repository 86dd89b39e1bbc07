package app.sync;

import okhttp3.Request;

/**
 * Builds an {@link HttpRequest}.
 */
public final class HttpRequestBuilder {

    private final Request.Builder builder;

    public HttpRequestBuilder() {
        this(new Request.Builder());
    }

    HttpRequestBuilder(Request.Builder builder) {
        this.builder = builder;
    }

    public HttpRequestBuilder url(String url) {
        builder.url(url);
        return this;
    }

    public HttpRequestBuilder addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public HttpRequest build() {
        return new HttpRequest(builder.build());
    }
}
