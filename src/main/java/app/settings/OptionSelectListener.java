package app.settings;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 子菜单的单行点击处理。
 * Without an apply step: runs dismiss first, then calls callback.
 * With an apply step: marks the clicked row in the container, then calls callback.
 */
public final class OptionSelectListener implements View.OnClickListener {
    public final boolean hasApply;
    public final Activity activity;
    public final LinearLayout container;
    public final int index;
    public final ItemSelectCallback callback;
    public final Runnable dismiss;

    public OptionSelectListener(boolean hasApply, Activity activity, LinearLayout container, int index,
                                ItemSelectCallback callback, Runnable dismiss) {
        this.hasApply = hasApply;
        this.activity = activity;
        this.container = container;
        this.index = index;
        this.callback = callback;
        this.dismiss = dismiss;
    }

    @Override
    public void onClick(View v) {
        if (hasApply) {
            if (container != null) {
                // Falls back to the container's context when no activity was given. act may
                // still be null.
                Activity act = activity != null ? activity
                        : (container.getContext() instanceof Activity ? (Activity) container.getContext() : null);
                // Exactly one row ends up marked, the clicked index, and every other row is
                // cleared.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View row = container.getChildAt(i);
                    // TextView rows are marked through DialogManager.styleOptionCheck, other
                    // rows with setSelected.
                    if (row instanceof TextView) {
                        DialogManager.styleOptionCheck(act, (TextView) row, i == index);
                    } else {
                        row.setSelected(i == index);
                    }
                }
            }
            // With an apply step the menu stays open after the callback.
            if (callback != null) callback.onItemSelected(index);
        } else {
            // Without an apply step dismiss must be non-null. The menu closes before callback
            // runs.
            dismiss.run();
            if (callback != null) callback.onItemSelected(index);
        }
    }
}
