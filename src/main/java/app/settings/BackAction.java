/*
 * Single-method callback interface whose run takes no arguments and returns nothing.
 */
package app.settings;

public interface BackAction {
    void run();
}
