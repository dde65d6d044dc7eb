package app.settings;

import android.view.View;

import app.util.AppHelper;

/**
 * Child-lock row of the settings panel: opens the child-lock menu; after a lock change the
 * ActionCallback given to it refreshes the panel.
 */
public final class ActionHost implements View.OnClickListener {
    public final SettingsPanel target;

    public ActionHost(SettingsPanel target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        AppHelper.showChildLockMenu(target.activity, new ActionCallback(this, 8));
    }
}
