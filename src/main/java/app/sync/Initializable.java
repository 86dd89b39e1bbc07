package app.sync;

/**
 * An object that the DependencyInjector initializes once all its fields are injected.
 */
public interface Initializable {

    void init();
}
