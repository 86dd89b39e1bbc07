package app.sync;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * Sets one header on every request of a client.
 */
public class HeaderInterceptor implements Interceptor {

    private final String name;
    private final String value;

    public HeaderInterceptor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header(name, value).build());
    }
}
