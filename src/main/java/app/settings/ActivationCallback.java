/*
 * Two hooks for a settings host: one for a successful activation, one to close it.
 */
package app.settings;

public interface ActivationCallback {
    void onActivated();

    void close();
}
