/*
 * Routes a list item click to DrawerController by mode: 0 selects a tab, 1 selects a menu entry,
 * and any other mode passes the position to onItemClicked.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    public final DrawerController owner;
    public final int mode;
    public DrawerItemClickListener(DrawerController owner, int mode) { this.mode = mode; this.owner = owner; }
    @Override public final void onItemClick(AdapterView p, View v, int position, long id) {
        switch (mode) {
            case 0: { owner.selectTab(position, true); break; }
            case 1: { owner.selectMenu(position, true); break; }
            default: { owner.onItemClicked(position); }
        }
    }
}
