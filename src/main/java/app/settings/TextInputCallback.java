package app.settings;

/**
 * Result of a text-input dialog: the entered text, trimmed.
 */
public interface TextInputCallback {
    void onTextEntered(String text);
}
