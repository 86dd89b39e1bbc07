package app.sync;

/**
 * Handles the console commands of one kind; its @ConsoleParsable methods are the commands.
 */
public interface CommandHandler {

    void printHelp();

    void onError(String error);
}
