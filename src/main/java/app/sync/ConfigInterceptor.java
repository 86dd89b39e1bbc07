package app.sync;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Sets the extra headers that the config file names on every request of a client.
 */
public class ConfigInterceptor implements Interceptor {

    private final Map<String, String> headers;

    public ConfigInterceptor(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        headers.forEach(request::header);
        return chain.proceed(request.build());
    }
}
