/*
 * Keeps the local entries and attributes in step with the server, either by pulling updates on a
 * timer or by taking updates pushed over a web socket, as chosen by the configured update mode.
 * The version and versionDate fields start at -1 and null. Every applied update advances them, and
 * each pull sends them back, while WebSocketManager reads them to tell whether any data has been
 * loaded yet. Both paths end in applyUpdate, which feeds the attribute and entry providers and
 * runs the entries listed in deletedPre. init must run before startUpdates, because it copies the
 * mode and sets the logger that the methods below use.
 */
package app.sync;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.Update;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Response;

public class UpdateManager extends ApiConsumer implements Initializable {

    @Inject(name = "UpdateManager")
    private AbstractLogger logger;
    @Inject private Config globalConfig;
    @Inject private Scheduler pullScheduler;
    @Inject private EntryController entryController;
    @Inject private AttributeController attributeController;
    @Inject private Application app;
    @Inject private AbstractEntryExecutor executionManager;

    @Inject protected ApiClient apiClient;

    private volatile WebSocketHandler webSocket;
    /**
     * Copied from the config in init and kept in step by onConfigChanged; stop and startUpdates
     * act on this copy, not on the config itself.
     */
    private UpdateMode updateMode = UpdateMode.PULL;
    private Object lock = new Object();

    public UpdateManager() {
    }

    @Override
    public final void init() {
        updateMode = globalConfig.updateMode;

        // The methods below log through apiLogger, so it is pointed at this class's injected
        // logger before any of them runs.
        this.apiLogger = logger;

        globalConfig.registerListener(this);
    }

    /**
     * A value of -1 together with a null versionDate means no update has been applied yet;
     * waitsForData in WebSocketManager tests exactly this pair.
     */
    Long version = -1L;
    public LocalDateTime versionDate = null;

    /**
     * start uodates
     * @param applyPull Apply newest pull update
     * @param webSocket If web socket should be started, a web socket instance should be passed to
     */
    public final synchronized void startUpdates(boolean applyPull, AppWebSocketHandler webSocket) {
        synchronized (lock) {
            // A null argument keeps the handler stored by an earlier call, which is how
            // onConfigChanged restarts the updates with startUpdates(false, null).
            if (webSocket != null) {
                this.webSocket = webSocket;
            }

            if (updateMode == UpdateMode.WEBSOCKET) {
                // In WEBSOCKET mode, if no handler has ever been given, nothing starts; a warning
                // and a stack trace of this call are logged instead.
                if (this.webSocket == null) {
                    try {
                        throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                        apiLogger.log("w", "Should start WebSocket but no WebSocket given");
                    }
                } else {
                    this.webSocket.start();
                }
            } else if (updateMode == UpdateMode.PULL) {
                // A pull interval of 0 turns pulling off, so nothing is pulled or scheduled.
                if (globalConfig.pullInterval != 0) {
                    // If a pull run is already PLANNED the call does nothing, so repeated starts
                    // don't stack schedules.
                    if (pullScheduler.getState() != SchedulerState.PLANNED) {
                        if (applyPull) {
                            this.pullUpdate();
                        }

                        // pullInterval is in seconds and the scheduler takes milliseconds, so an
                        // interval of 60 becomes 60000.
                        pullScheduler.schedule(() -> {
                            this.pullUpdate();
                            apiLogger.log("d", "Next search for updates in {0,number,#} seconds", globalConfig.pullInterval);
                        }, globalConfig.pullInterval * 1000, true);
                        apiLogger.log("d", "Next search for updates in {0,number,#} seconds", globalConfig.pullInterval);
                    }
                }
            }
        }
    }

    /**
     * Stops the update stream and aborts sole updateing.
     */
    public final synchronized void stop() {
        // Only the mechanism of the current mode is stopped; a stored web socket handler is kept
        // for a later startUpdates.
        if (updateMode == UpdateMode.PULL) {
            pullScheduler.stop();
        } else if (updateMode == UpdateMode.WEBSOCKET) {
            if (this.webSocket != null) {
                this.webSocket.stop();
            }
        }
    }

    public final synchronized void onConfigChanged() {
        // Update anything that changed in the configuration
        if (globalConfig.updateMode != updateMode) {

            // Stop old type
            if (updateMode == UpdateMode.PULL) {
                // When the mode changed, the old mechanism is stopped first: pulling through the
                // scheduler, the socket through the application. The new mode is stored before
                // app.startUpdates so that the right mechanism starts.
                pullScheduler.cancel();
            } else {
                app.stopUpdates();
            }

            updateMode = globalConfig.updateMode;

            // Start new type
            app.startUpdates();
        } else {
            if (updateMode == UpdateMode.PULL) {
                // The update mode didn't change, so just restart the pull scheduler if it's running
                if (pullScheduler.getState() != SchedulerState.NOT_SET && pullScheduler.getState() != SchedulerState.CANCELED) {
                    // startUpdates skips scheduling while the scheduler is PLANNED, so the run is
                    // cancelled first. Passing false avoids an extra pull, null keeps the stored
                    // handler, and the fresh schedule reads the current pullInterval.
                    pullScheduler.cancel();
                    this.startUpdates(false, null);
                }
            } else {
                // The update mode didn't change, so restart the updates through the application
                if (app != null) {
                    app.startUpdates();
                }
            }
        }
    }

    /**
     * Pulls update
     */
    public final void pullUpdate() {
       try {

           // Sending data to the server
           this.checkApiConfig();
           // The request carries the current version and date, with the date sent as null before
           // the first update; a failing checkApiConfig or request ends in the catch below.
           Response<Update> response = this.execute(apiClient.create(UpdateApi.class).getUpdate(version, versionDate == null ? null : versionDate.format(Entry.FORMATTER)), null);

           // Reading data from server and processing it
           Update update = response.body();

           // A 204 response has no body, so version and date are only taken from a response with
           // content; the short-circuit in the next test keeps a null body from being touched.
           if (response.code() != 204) {
               this.version = update.version;
               // parseVersionDate has to run before update.versionDate is read.
               update.parseVersionDate();
               this.versionDate = update.versionDate;
           }

           if (response.code() == 204 || !update.hasChanges()) {
               apiLogger.log("d", "No update available. Current version is {0} ({1})", version, getVersionDateText());
           } else {
               applyUpdate(update);
           }
        } catch (Exception e) {
           // Don't log the error to the user if it's because of no URL or no api key
            if (e instanceof ApiException) {
                // A missing URL or missing credentials returns without any log; every other
                // failure is logged as a warning together with the current version and date.
                ApiErrorReason type = ((ApiException) e).reason;
                if (type.equals(ApiErrorReason.NO_CREDENTIALS) || type.equals(ApiErrorReason.NO_URL)) {
                    return;
                }
            }
            apiLogger.log("w", e, "Failed to applay update (current version is {0} / {1})", version, getVersionDateText());
        }
    }

    /**
     * Apply update from web socket or pull update
     */
    public final synchronized void applyUpdate(Update update) {
        // Callers must have filled update.versionDate already; pullUpdate and the socket listener
        // both call parseVersionDate before handing the update over.
        Application.logger.log("d", "Received update: {0}", update.describe());
        this.version = update.version;
        this.versionDate = update.versionDate;

        // Each part is applied only when it is present and has changes; the controller is then set
        // to API_CARED and its provider notified, in that order.
        if (update.attribute != null && update.attribute.hasChanges()) {
            attributeController.provider.applyUpdate(update.attribute, attributeController);
            attributeController.mode = AttributeCareMode.API_CARED;
            attributeController.provider.notifyChanged();
        }

        if (update.entry != null && update.entry.hasChanges()) {
            entryController.provider.applyUpdate(update.entry, entryController);
            entryController.setCareMode(AttributeCareMode.API_CARED);
            entryController.provider.notifyChanged();
        }


        // Each entry in deletedPre gets its own thread, so its run doesn't block this synchronized
        // method. Its attribute is swapped for the locally loaded one when the id is known, then
        // it is prepared and run.
        if (update.entry != null && update.entry.deletedPre != null && !update.entry.deletedPre.isEmpty()) {
            update.entry.deletedPre.forEach(entry -> new Thread(() -> {
                Attribute loadedAttribute = attributeController.provider.getById(entry.attribute.id);
                if (loadedAttribute != null) {
                    entry.attribute = loadedAttribute;
                }
                entry.prepare();
                executionManager.runEntry(entry);
            }).start());
        }
    }

    /**
     * The entries go into both newEntries and entries. The care mode is API while the main list
     * grows and API_CARED afterwards, and then listeners are notified.
     */
    public final synchronized void addEntries(List<Entry> entries) {
        EntryProvider provider = this.entryController.provider;
        provider.newEntries.addAll(entries);
        this.entryController.setCareMode(AttributeCareMode.API);
        provider.entries.addAll(entries);
        this.entryController.setCareMode(AttributeCareMode.API_CARED);
        this.entryController.provider.notifyChanged();
    }

    /**
     * Executes an entry and returns its response
     */
    public final SocketExecutionResponse executeEntry(Entry entry) {
        // Returns null in three cases: the attribute id isn't known locally, the executor reports
        // the entry as not due, or the run gives no usable response. The socket listener sends no
        // reply when it gets null.
        entry.prepare();
        // Fetch attribute
        Attribute loadedAttribute = attributeController.provider.getById(entry.attribute.id);
        if (loadedAttribute == null) {
            apiLogger.log("w", "Should execute entry with response but attribute {0}(#{1} was not found", entry.attribute.name, entry.attribute.id);
            return null;
        }
        entry.attribute = loadedAttribute;

        if (!executionManager.isDue(entry)) {
            // For a skipped run, the parameters are logged joined with no separator, or as null
            // when the entry has none.
            apiLogger.log("d", "[EXEC] No execution for '{0}' (#{1,number,#}) with attribute '{2}' and parameters {3}",
                    entry.dateTime.format(Entry.FORMATTER_PRETTY),
                    entry.id,
                    entry.attribute.name,
                    entry.parameters == null ? null
                                             : entry.parameters.stream()
                                                               .map(parameter -> parameter.format(true, ""))
                                                               .collect(Collectors.joining("")));
            return null;
        }

        SocketExecutionResponse response = executionManager.executeWithResponse(entry);
        // A run that could not start is handled the same as no response.
        return response != null && response.responseCode != ExecutionManager.NOT_STARTED ? response : null;
    }

    /**
     * @return null if the last update date of this side is null
     */
    public final String getVersionDateText() {
        // Shared by the pull request, the log lines and WebSocketManager's Version-Date header, so
        // all of them use the same format.
        if (versionDate == null) {
            return null;
        }
        return versionDate.format(Entry.FORMATTER);
    }

    public final boolean checkApiConnection() {
        try {
            // Only an HTTP 200 answer to the ping counts as reachable; any other code gives false,
            // and so does any exception, which is logged at debug level. WebSocketListener uses
            // this to choose which connection message to show.
            Response<?> response = this.apiClient.create(UpdateApi.class, 10).ping().execute();
            if (response.code() == 200) {
                return true;
            }
            return false;
        } catch (Exception e) {
            apiLogger.log("d", e);
            return false;
        }
    }
}
