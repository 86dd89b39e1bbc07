package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Entry;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the Retrofit services of the entry server's API, with the headers that the web socket
 * sends too.
 */
public class ApiClient {

    @Inject
    private Config config;
    @Inject
    private UserConfig userConfig;

    public <T> T create(Class<T> service) {
        return create(service, 10);
    }

    public <T> T create(Class<T> service, int timeoutSeconds) {
        var b = new HttpClientBuilder()
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor("Java-Client", "true"))
                .addInterceptor(new HeaderInterceptor("Client-Date", LocalDateTime.now().format(Entry.FORMATTER)))
                .addInterceptor(new HeaderInterceptor("X-Api-Key", userConfig.apiKey))
                .addInterceptor(new HeaderInterceptor("Client-Version", config.clientVersion));
        if (config.useConfigInterceptor())
            b.addInterceptor(new ConfigInterceptor(config.getInterceptorConfig()));

        return new Retrofit.Builder()
                .baseUrl(config.apiUrl.endsWith("/") ? config.apiUrl : config.apiUrl + "/")
                .client(b.build().okHttp)
                .addConverterFactory(GsonConverterFactory.create(JsonConverter.CODEC.gson))
                .build()
                .create(service);
    }
}
