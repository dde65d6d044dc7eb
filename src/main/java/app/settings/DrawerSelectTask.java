/*
 * Selects an index in the PlayerActivity, moves focus back to the content, then refreshes the list
 * and the UI. Both kind branches of perform run identical steps. The activity field holds a
 * PlayerActivity only with the three-argument constructor; the other constructors leave kind 2 and
 * an empty byte array there.
 */
package app.settings;

import android.view.View;
import android.widget.BaseAdapter;

import com.galnotor.live.ui.PlayerActivity;

public final class DrawerSelectTask implements Callback, Task {
    public int kind;
    public int index;
    public Object activity;

    public DrawerSelectTask() {
        this.kind = 2;
        this.activity = new byte[0];
    }

    @Override
    public final void perform() {
        switch (this.kind) {
            case 0: {
                ((PlayerActivity) this.activity).selectIndex(this.index);
                DrawerController drawer = ((PlayerActivity) this.activity).listScreen;
                if (drawer != null) {
                    // Only the first tab collapses the drawer and claims focus area 2; on other
                    // tabs the drawer and focus are left as they are.
                    if (drawer.activeTab == 0) {
                        drawer.drawerExpanded = false;
                        drawer.focusArea = 2;
                        // The drawer is redrawn with the new expanded and focus-area values before
                        // focus moves.
                        drawer.refreshDrawer();
                        View v = drawer.activity.focusView;
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                } else {
                    // With no drawer controller, focus goes straight to the activity's focus view.
                    View v = ((PlayerActivity) this.activity).focusView;
                    if (v != null) {
                        v.requestFocus();
                    }
                }
                BaseAdapter adapter = ((PlayerActivity) this.activity).listAdapter;
                if (adapter != null) {
                    // The adapter is told its data changed so the rows show the new selection.
                    adapter.notifyDataSetChanged();
                }
                ((PlayerActivity) this.activity).refreshUi();
                return;
            }
            default: {
                ((PlayerActivity) this.activity).selectIndex(this.index);
                DrawerController drawer = ((PlayerActivity) this.activity).listScreen;
                if (drawer != null) {
                    if (drawer.activeTab == 0) {
                        drawer.drawerExpanded = false;
                        drawer.focusArea = 2;
                        drawer.refreshDrawer();
                        View v = drawer.activity.focusView;
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                } else {
                    View v = ((PlayerActivity) this.activity).focusView;
                    if (v != null) {
                        v.requestFocus();
                    }
                }
                BaseAdapter adapter = ((PlayerActivity) this.activity).listAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                ((PlayerActivity) this.activity).refreshUi();
                return;
            }
        }
    }

    /**
     * The argument is ignored. kind ends up 2, the same as with the no-arg constructor.
     */
    public DrawerSelectTask(int ignored) {
        this();
        this.kind = 2;
    }

    /**
     * perform casts activity to PlayerActivity, so it relies on this form, which stores a real
     * activity, index and kind.
     */
    public DrawerSelectTask(PlayerActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }
}
