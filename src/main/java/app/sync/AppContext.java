package app.sync;

import de.ixvirex.rpdb.headless.console.ConsoleParser;

import java.util.Arrays;

/**
 * The headless start: creates the injector and the modules, then the shared services. With
 * arguments it runs one console command and exits, without it runs the client service.
 */
public class AppContext extends Application {

    private final DependencyInjector injector;
    private final AttributeController attributeController;
    private final AbstractEntryExecutor executor;

    /**
     * @param parts the module classes in the order they are created, then the program's arguments
     */
    public AppContext(Object... parts) {
        this.injector = new DependencyInjector(new ConsoleLogger("InjectionFactory"));
        injector.register(AppContext.class, this);
        injector.register(Application.class, this);

        String[] args = new String[0];
        for (Object part : parts) {
            if (part instanceof Class)
                injector.create((Class<?>) part, null, true);
            else
                args = (String[]) part;
        }

        logger = (AbstractLogger) injector.create(injector.implementations.get(AbstractLogger.class), new Object[]{"Application"}, false);
        service(ExecResponseManager.class);
        this.attributeController = service(AttributeController.class);
        this.entryController = service(EntryController.class);
        this.executor = service(AbstractEntryExecutor.class);
        this.updateManager = service(UpdateManager.class);
        service(WebSocketManager.class);
        this.webSocketHandler = (AppWebSocketHandler) service(WebSocketHandler.class);
        attributeController.provider.updatables.add(entryController.provider::notifyChanged);

        if (args.length > 0)
            System.exit(command(args) ? 0 : 1);
        startService();
    }

    /**
     * Creates the one stored instance of a service, of the class bound to the type if any.
     */
    private <T> T service(Class<T> type) {
        return type.cast(injector.create(injector.implementations.getOrDefault(type, type), null, true));
    }

    /**
     * Runs one console command, "entry <command> [options]"; true when it succeeded.
     */
    public boolean command(String[] args) {
        if (!args[0].equals("entry")) {
            ErrorReporter.report(Messages.get("args_unknownCommand", args[0]));
            return false;
        }
        return ConsoleParser.run(injector.create(EntryCommands.class, null, false), Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Pulls the first update (or loads the offline copy), starts the updates and plans the
     * executions. A shutdown saves the execute-always ids and stops the updates.
     */
    private void startService() {
        entryController.provider.updatables.add(executor);
        updateManager.pullUpdate();
        if (updateManager.version.equals(-1L))
            initializeCache(false);
        else
            logger.log("i", Messages.get("service_loaded", updateManager.version,
                    attributeController.provider.attributes.size(), entryController.provider.getEntries().size()));
        updateManager.startUpdates(false, webSocketHandler);
        executor.update();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            executor.saveExecuteAlways();
            stopUpdates();
        }));
    }

    /**
     * Loads the attributes, then the entries; false (after one error line) when that failed.
     */
    public boolean initializeCache(boolean force) {
        return attributeController.load(force) && entryController.loadEntries(force) != null;
    }

    public AttributeController getAttributeManager() {
        return attributeController;
    }

    public Settings getSettings() {
        return injector.create(Settings.class, null, false);
    }

    public DependencyInjector getInjector() {
        return injector;
    }
}
