package app.sync;

/**
 * Holds an owner together with the logger it reports through.
 */
public class ScopedStore<T> {

    final T owner;
    final AbstractLogger logger;

    public ScopedStore(T owner, AbstractLogger logger) {
        this.owner = owner;
        this.logger = logger;
    }
}
