package app.sync;

/**
 * The headless status view: errors for the user and the current status message go to stderr.
 */
public class ResponseHandler {

    private volatile String message = "";
    private String shown = "";

    public void handle(String msg) {
        System.err.println(msg);
    }

    /**
     * Sets the status and shows it, as no view refreshes on its own here.
     */
    public void setMessage(String msg) {
        this.message = msg;
        refresh();
    }

    public String getMessage() {
        return message;
    }

    /**
     * Shows the status message when it changed since it was last shown.
     */
    public synchronized void refresh() {
        if (!message.equals(shown) && !message.isEmpty())
            System.err.println(message);
        shown = message;
    }
}
