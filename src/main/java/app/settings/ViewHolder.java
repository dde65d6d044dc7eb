package app.settings;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Simple view holder
 */
public final class ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public int rowIndex;
    public int columnIndex;
    public int spanCount;
    /**
     * Starts at -1, below any valid index, so no entry counts as selected.
     */
    public int selectedIndex = -1;
}
