package app.sync;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Builds an {@link HttpClient}; the public fields are applied by build() when set.
 */
public final class HttpClientBuilder {

    private final OkHttpClient.Builder builder;
    public int pingIntervalMillis;
    public EventListener.Factory eventListenerFactory;
    public List<HttpProtocol> protocols;

    public HttpClientBuilder() {
        this.builder = new OkHttpClient.Builder();
    }

    public HttpClientBuilder(HttpClient client) {
        this.builder = client.okHttp.newBuilder();
        this.pingIntervalMillis = client.pingIntervalMillis;
    }

    public HttpClientBuilder readTimeout(long timeout, TimeUnit unit) {
        builder.readTimeout(timeout, unit);
        return this;
    }

    public HttpClientBuilder connectTimeout(long timeout, TimeUnit unit) {
        builder.connectTimeout(timeout, unit);
        return this;
    }

    public HttpClientBuilder addInterceptor(Interceptor interceptor) {
        builder.addInterceptor(interceptor);
        return this;
    }

    public HttpClient build() {
        builder.pingInterval(pingIntervalMillis, TimeUnit.MILLISECONDS);
        if (eventListenerFactory != null)
            builder.eventListenerFactory(eventListenerFactory);
        if (protocols != null)
            builder.protocols(protocols.stream().map(p -> p.protocol).collect(Collectors.toList()));
        return new HttpClient(builder.build());
    }
}
