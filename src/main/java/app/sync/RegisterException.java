package app.sync;

/**
 * The server could not be reached.
 */
public class RegisterException extends Exception {

    public RegisterException() {
        super(Messages.get("server_unreachable"));
    }
}
