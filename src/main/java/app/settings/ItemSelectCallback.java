package app.settings;

/**
 * Result of a single-choice list: the picked row index.
 */
public interface ItemSelectCallback {
    void onItemSelected(int index);
}
