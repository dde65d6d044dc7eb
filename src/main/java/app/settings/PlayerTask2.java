package app.settings;

import android.view.View;
import android.widget.BaseAdapter;

import com.galnotor.live.ui.PlayerActivity;

import java.util.concurrent.ExecutorService;

/**
 * Both branches of perform() run identical steps, so kind does not change behaviour.
 */
public final class PlayerTask2 implements Callback, Task {
    public int kind;
    public int index;
    public Object activity;

    /**
     * This form stores a byte array as activity. perform() then fails on its PlayerActivity cast,
     * so only the three-argument constructor gives a runnable task.
     */
    public PlayerTask2() {
        this.kind = 2;
        this.activity = new byte[0];
    }

    @Override
    public final void perform() {
        switch (this.kind) {
            case 0: {
                ExecutorService executorService = PlayerActivity.EXECUTOR;
                ((PlayerActivity) this.activity).selectIndex(this.index);
                DrawerController listScreen2 = ((PlayerActivity) this.activity).listScreen;
                if (listScreen2 != null) {
                    // The drawer is collapsed and focus moved to area 2 only on tab 0. On other
                    // tabs focus stays where it is.
                    if (listScreen2.activeTab == 0) {
                        listScreen2.drawerExpanded = false;
                        listScreen2.focusArea = 2;
                        listScreen2.refreshDrawer();
                        View v = listScreen2.activity.focusView;
                        if (v != null) {
                            v.requestFocus();
                        }
                    }
                } else {
                    // Without a list screen, focus goes to the activity's own focus view.
                    View v = ((PlayerActivity) this.activity).focusView;
                    if (v != null) {
                        v.requestFocus();
                    }
                }
                // Notifying the adapter makes the rows redraw for the new index.
                BaseAdapter v = ((PlayerActivity) this.activity).listAdapter;
                if (v != null) {
                    v.notifyDataSetChanged();
                }
                ((PlayerActivity) this.activity).refreshUi();
                return;
            }
            default: {
                ExecutorService executorService = PlayerActivity.EXECUTOR;
                ((PlayerActivity) this.activity).selectIndex(this.index);
                DrawerController listScreen2 = ((PlayerActivity) this.activity).listScreen;
                if (listScreen2 != null) {
                    if (listScreen2.activeTab == 0) {
                        listScreen2.drawerExpanded = false;
                        listScreen2.focusArea = 2;
                        listScreen2.refreshDrawer();
                        View v = listScreen2.activity.focusView;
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
                BaseAdapter v = ((PlayerActivity) this.activity).listAdapter;
                if (v != null) {
                    v.notifyDataSetChanged();
                }
                ((PlayerActivity) this.activity).refreshUi();
                return;
            }
        }
    }

    /**
     * i is ignored. kind ends up 2, the same as with the no-arg constructor.
     */
    public PlayerTask2(int i) {
        this();
        this.kind = 2;
    }

    public PlayerTask2(PlayerActivity playerActivity, int i, int i2) {
        this.kind = i2;
        this.activity = playerActivity;
        this.index = i;
    }
}
