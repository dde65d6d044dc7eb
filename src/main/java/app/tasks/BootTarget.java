package app.tasks;

/**
 * Receives the outcome of the boot sequence (config, channel list, plugins). The player screen's
 * callback implements it.
 */
public interface BootTarget {
    /** Continues the boot; ok is false when no channel list could be had. */
    void startAfterCheck(boolean ok);
}
