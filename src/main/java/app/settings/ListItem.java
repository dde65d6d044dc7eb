package app.settings;

/**
 * One row of the drawer's option list: the stored key, the label shown and whether it is the
 * current choice.
 */
public final class ListItem {
    public final String key;
    public final String label;
    public final boolean selected;

    public ListItem(String key, String label, boolean selected) {
        this.key = key;
        this.label = label;
        this.selected = selected;
    }
}
