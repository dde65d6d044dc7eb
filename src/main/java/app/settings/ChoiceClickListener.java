/*
 * Confirms a choice dialog: the dismiss action runs first, then the listener, if there is one,
 * gets the checked array as it stands at click time.
 */
package app.settings;

import android.view.View;

/**
 * 分支点击监听器
 */
public final class ChoiceClickListener implements View.OnClickListener {
    public final Runnable dismissAction;
    public final SelectionListener listener;
    public final boolean[] checked;

    public ChoiceClickListener(Runnable dismissAction, SelectionListener listener, boolean[] checked) {
        this.dismissAction = dismissAction;
        this.listener = listener;
        this.checked = checked;
    }

    @Override
    public void onClick(View clicked) {
        dismissAction.run();
        if (listener != null) listener.onSelectionChanged(checked);
    }
}
