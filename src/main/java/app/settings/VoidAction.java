package app.settings;

/**
 * Action of a dialog button or of the back key.
 */
public interface VoidAction {
    void run();
}
