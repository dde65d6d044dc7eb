package app.settings;

import android.view.View;

import app.util.AppHelper;

/**
 * Child-lock row of the settings panel: opens the child-lock menu; after a lock change the
 * ActionCallback given to it refreshes the panel.
 */
public final class ChildLockClickListener implements View.OnClickListener {
    public final SettingsPanel panel;

    public ChildLockClickListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        AppHelper.showChildLockMenu(panel.activity, new ActionCallback(this, 8));
    }
}
