package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.wemeet.tv.R;

/** Cached per-row views of a category list entry. */
public final class CategoryRowHolder {
    public final boolean drawerStyle;
    /**
     * Starts at -1, which is not a valid list index.
     */
    public int selectedIndex = -1;
    public final View row;
    public final View accent;
    public final View dot;
    public final TextView nameView;
    public final TextView arrow;
    public final TextView countView;
    public final ImageView icon;

    /**
     * Looks each row view up once. Any field is null when the inflated row lacks that id.
     * drawerStyle is fixed at construction.
     */
    public CategoryRowHolder(View view, boolean drawerStyle) {
        this.drawerStyle = drawerStyle;
        row = view.findViewById(R.id.cat_row);
        accent = view.findViewById(R.id.cat_accent);
        dot = view.findViewById(R.id.cat_dot);
        nameView = (TextView) view.findViewById(R.id.cat_name);
        arrow = (TextView) view.findViewById(R.id.cat_arrow);
        countView = (TextView) view.findViewById(R.id.cat_count);
        icon = (ImageView) view.findViewById(R.id.cat_icon);
    }
}
