package app.settings;

/**
 * Result of a single-choice list: the picked row index.
 */
public interface Callback1 {
    void onItemSelected(int index);
}
