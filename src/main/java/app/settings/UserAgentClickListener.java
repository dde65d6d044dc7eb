package app.settings;

import android.view.View;

/**
 * User-Agent row of the settings panel: opens the User-Agent editor, and once it saves, the row
 * shows the new summary (DeferredAction kind 8).
 */
public final class UserAgentClickListener implements View.OnClickListener {
    public final SettingsPanel settings;

    public UserAgentClickListener(SettingsPanel settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        DialogManager.showUserAgentDialog(settings.activity, new DeferredAction(this, 8));
    }
}
