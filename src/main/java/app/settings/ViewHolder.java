package app.settings;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of a drawer row (tab rail, settings menu, option list) and the values last applied
 * to them, so a rebind changes only what differs.
 */
public final class ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public int iconRes;
    public int iconColor;
    public int summaryMaxWidth;
    /**
     * Starts at -1, below any layout revision, so the first bind applies the row's sizes.
     */
    public int layoutRevision = -1;
}
