package app.settings;

/**
 * Result of a multi-choice list: one checked flag per row.
 */
public interface SelectionListener {
    void onSelectionChanged(boolean[] checked);
}
