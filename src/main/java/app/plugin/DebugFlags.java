package app.plugin;

/**
 * Diagnostic level read by the trace points of start-up, the player and the P2P session code;
 * 0 keeps them silent.
 */
public final class DebugFlags {
    public static volatile int level;

    private DebugFlags() {
    }
}
