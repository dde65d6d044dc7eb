package app.settings;

/**
 * Result of a text-input dialog: the entered text, trimmed.
 */
public interface Callback2 {
    void onTextEntered(String text);
}
