package app.sync;

import de.ixvirex.rpdb.shared.api.response.ErrorResponse;

/**
 * An API call that could not be made or that the server refused; the message is the text for the
 * user.
 */
public class ApiException extends Exception {

    public final ApiErrorReason reason;
    public final ErrorResponse error;

    public ApiException(ApiErrorReason reason) {
        super(Messages.get("api_" + reason.name()));
        this.reason = reason;
        this.error = null;
    }

    public ApiException(ErrorResponse error) {
        super(error.getMessage());
        this.reason = ApiErrorReason.SERVER_ERROR;
        this.error = error;
    }
}
