package app.sync;

import okhttp3.Response;

/**
 * Status of an HTTP response.
 */
public final class HttpResponse {

    public final int code;
    public final String message;

    HttpResponse(Response response) {
        this.code = response.code();
        this.message = response.message();
    }
}
