package app.settings;

/**
 * Receiver of a playlist file picked in the local-file browser; CallbackAdapter hands the file to
 * the ActionCallback behind it.
 */
public interface ImportCallback {
}
