package app.sync;

import com.google.gson.JsonParseException;

/**
 * A value of a JSON document that does not fit its field.
 */
public class FormatException extends JsonParseException {

    public FormatException(Throwable cause) {
        super(cause);
    }
}
