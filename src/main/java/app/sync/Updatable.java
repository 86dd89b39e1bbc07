/*
 * A callback with one method, update, that takes no arguments and returns nothing.
 */
package app.sync;

/**
 * An object that is told when the data it depends on has changed.
 */
public interface Updatable {

    void update();
}
