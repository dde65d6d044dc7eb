/*
 * Toggles one option in a shared boolean selection array when its row is clicked, restyles the
 * container's TextView rows to match, and reports the new selection if asked to. In exclusive
 * mode, index 0 is a catch-all entry that is set exactly when no other entry is.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 多选点击监听器
 */
public final class MultiChoiceClickListener implements View.OnClickListener {
    public final boolean exclusive;
    public final int index;
    public final boolean[] checked;
    public final LinearLayout container;
    public final Activity activity;
    public final boolean notifyListener;
    public final SelectionListener listener;

    public MultiChoiceClickListener(boolean exclusive, int index, boolean[] checked, LinearLayout container,
                                    Activity activity, boolean notifyListener, SelectionListener listener) {
        this.exclusive = exclusive;
        this.index = index;
        this.checked = checked;
        this.container = container;
        this.activity = activity;
        this.notifyListener = notifyListener;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int idx = index;
        boolean[] selection = checked;
        boolean singleOnly = exclusive;
        // Example with three entries in exclusive mode: clicking 0 gives [true,false,false].
        // Clicking 2 then sets it and, since an entry past 0 is now set, clears 0, giving
        // [false,false,true]. Clicking 2 again clears it and sets 0 back.
        if (singleOnly && idx == 0) {
            for (int j = 0; j < selection.length; j++) {
                selection[j] = (j == 0);
            }
        } else {
            selection[idx] = !selection[idx];
            if (singleOnly) {
                boolean hasAny = false;
                for (int j = 1; j < selection.length; j++) {
                    if (selection[j]) hasAny = true;
                }
                selection[0] = !hasAny;
            }
        }
        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // Rows are matched to entries by child index. Children beyond the array, or that
                // are not TextViews, are left as they are.
                if (child instanceof TextView && i < selection.length) {
                    DialogManager.styleOptionCheck(activity, (TextView) child, selection[i]);
                }
            }
        }
        if (notifyListener && listener != null) {
            listener.onSelectionChanged(selection);
        }
    }
}
