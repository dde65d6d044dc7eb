package app.plugin;

/**
 * Build code of this app ("1.0.2 (2)"), read by the debug logging.
 */
public final class AppBuild {
    public static final int code = 2;

    private AppBuild() {
    }
}
