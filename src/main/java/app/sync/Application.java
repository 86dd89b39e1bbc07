package app.sync;

/**
 * The services that the sync code reaches through the application.
 */
public class Application {

    public static AbstractLogger logger;

    protected EntryController entryController;
    protected UpdateManager updateManager;
    protected AppWebSocketHandler webSocketHandler;

    public EntryController getEntryManager() {
        return entryController;
    }

    public void startUpdates() {
        updateManager.startUpdates(true, webSocketHandler);
    }

    public void stopUpdates() {
        updateManager.stop();
    }
}
