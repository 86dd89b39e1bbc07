package app.sync;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;
import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the classes that call the entry server.
 */
public abstract class ApiConsumer {

    protected AbstractLogger apiLogger;

    @Inject
    private Config apiConfig;
    @Inject
    private UserConfig apiUserConfig;

    /**
     * Throws when no API URL or no API key is set.
     */
    public final void checkApiConfig() throws ApiException {
        if (apiConfig.apiUrl == null || apiConfig.apiUrl.isBlank())
            throw new ApiException(ApiErrorReason.NO_URL);
        if (apiUserConfig.apiKey == null || apiUserConfig.apiKey.isBlank())
            throw new ApiException(ApiErrorReason.NO_CREDENTIALS);
    }

    /**
     * Runs the call, within seconds when given. An error status throws ApiException with the
     * server's ErrorResponse, a failed connection RegisterException.
     */
    protected final <T> Response<T> execute(Call<T> call, Integer seconds) throws ApiException, RegisterException {
        if (seconds != null)
            call.timeout().timeout(seconds, TimeUnit.SECONDS);
        try {
            Response<T> response = call.execute();
            if (!response.isSuccessful())
                throw new ApiException(ErrorResponse.fromJson(response.errorBody().string()));
            return response;
        } catch (IOException e) {
            RegisterException failure = new RegisterException();
            failure.initCause(e);
            throw failure;
        }
    }
}
